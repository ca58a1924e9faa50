/*
 * Declares how a request builds its body or URL, plus a companion parser that returns a plain Any.
 */
package br.com.selrotra.abmcontrol.network.service

import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

interface RequestServices {
    fun parseParams(): RequestBody?
    fun parseParamsFromUrl(): HttpUrl?

    companion object {
        fun responseRequest(response: JSONObject): Any {
            return Any()
        }
    }
}
