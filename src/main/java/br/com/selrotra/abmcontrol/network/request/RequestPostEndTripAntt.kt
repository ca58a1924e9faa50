/*
 * Posts the end of an ANTT trip as a form with the trip id and the generated timestamp, sent to
 * Antt/finalizarViagem under BASE_URL. getParams and getUrl just return what parseParams and
 * parseParamsFromUrl build.
 */
package br.com.selrotra.abmcontrol.network.request

import br.com.selrotra.abmcontrol.constant.RequestMethod
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.network.service.RequestServices

import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.RequestBody

import org.json.JSONObject

class RequestPostEndTripAntt(val idTrip: String, val timestampGenerated: Long) : ModelRequest(RequestType.ANTT_END_TRIP, RequestMethod.POST), RequestServices {

    override fun getUrl(): HttpUrl {
        return parseParamsFromUrl()
    }

    override fun getParams(): RequestBody? {
        return parseParams()
    }

    override fun parseParams(): RequestBody? {
        return FormBody.Builder()
            .addEncoded("idViagem", idTrip)
            .addEncoded("timestampGerado", timestampGenerated.toString())
            .build()
    }

    override fun parseParamsFromUrl(): HttpUrl {
        return BASE_URL.newBuilder().addPathSegments("Antt/finalizarViagem").build()
    }

    companion object {

        /**
         * Ignores the reply and returns true for any response, null included.
         */
        fun responseRequest(response: JSONObject?): Boolean {
            return true
        }

    }
}
