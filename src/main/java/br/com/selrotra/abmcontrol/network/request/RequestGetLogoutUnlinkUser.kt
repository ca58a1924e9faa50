/*
 * Sends a GET to the Usuario/deslogar path with no query and no body, and its parser ignores what
 * the reply contains.
 */
package br.com.selrotra.abmcontrol.network.request

import android.util.Log

import br.com.selrotra.abmcontrol.constant.RequestMethod
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.network.service.RequestServices

import okhttp3.HttpUrl
import okhttp3.RequestBody

import org.json.JSONObject

class RequestGetLogoutUnlinkUser
    : ModelRequest(RequestType.USER_UNLINK, RequestMethod.GET), RequestServices {

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL
            .newBuilder()
            .addPathSegments("Usuario/deslogar")
            .build()

    override fun getParams(): RequestBody? = null

    override fun parseParams(): RequestBody? = null

    companion object{
        /**
         * Logs the raw response at error level under the HUSS tag, then returns true for any
         * input, including null. Callers therefore learn nothing from the reply body.
         */
        fun responseRequest(response: JSONObject?): Any {
            Log.e("HUSS","Response: $response")
            return true
        }
    }
}
