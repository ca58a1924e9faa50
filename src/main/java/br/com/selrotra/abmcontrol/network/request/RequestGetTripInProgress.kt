/*
 * Asks the Antt/viagemAndamento path for the trip in progress and decodes the whole reply object
 * into a single ModelANTT. No query or body is sent.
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

class RequestGetTripInProgress
    : ModelRequest(RequestType.ANTT_TRIP_IN_PROGRESS, RequestMethod.GET), RequestServices {

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
            .addPathSegments("Antt/viagemAndamento")
            .build()

    override fun getParams(): RequestBody? = null

    override fun parseParams(): RequestBody? = null

    companion object{
        fun responseRequest(response: JSONObject?): ModelANTT? {
            // The return type is nullable because a null response is stringified to the text null,
            // which Gson decodes to null instead of an object.
            return Gson().fromJson(response.toString(),object : TypeToken<ModelANTT>() {}.type)
        }
    }
}
