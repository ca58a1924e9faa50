/*
 * Loads a timeline of ModelANTT entries with a parameterless GET to the Antt path. The parser
 * expects the entries under a list key of the reply object, not at its root.
 */
package br.com.selrotra.abmcontrol.network.request

import br.com.selrotra.abmcontrol.constant.RequestMethod
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.model.ModelANTT
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.network.service.RequestServices

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import okhttp3.HttpUrl
import okhttp3.RequestBody

import org.json.JSONObject

class RequestGetTimelineAntt
    : ModelRequest(RequestType.ANTT_TIMELINE, RequestMethod.GET), RequestServices {

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
            .addPathSegments("Antt")
            .build()

    override fun getParams(): RequestBody? = null

    override fun parseParams(): RequestBody? = null

    companion object{
        fun responseRequest(response: JSONObject?): List<ModelANTT> {
            // getJSONArray throws JSONException when list is missing or is not an array. The
            // TypeToken keeps the ModelANTT element type, which a plain class literal would erase.
            return Gson().fromJson(response?.getJSONArray("list").toString(),object : TypeToken<List<ModelANTT>>() {}.type)

        }
    }
}
