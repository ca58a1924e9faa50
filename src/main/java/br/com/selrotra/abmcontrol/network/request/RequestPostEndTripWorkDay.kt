/*
 * Posts the end of a work-day trip with its id, timestamp and coordinates as a form to
 * Jornada/finalizar under BASE_URL. getParams and getUrl delegate to parseParams and
 * parseParamsFromUrl, and the companion parser returns true without reading the reply.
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

/**
 * Coordinates are nullable here: one not yet known is sent as the text "null".
 */
class RequestPostEndTripWorkDay(
    val idTrip: String,
    val timestamp: Long,
    val latitude: String?,
    val longitude: String?
) : ModelRequest(RequestType.WORK_DAY_END_TRIP, RequestMethod.POST), RequestServices {

    override fun getParams(): RequestBody? {
        return parseParams()
    }

    override fun getUrl(): HttpUrl {
        return parseParamsFromUrl()
    }

    override fun parseParams(): RequestBody? {
        // Fields go in the order idViagem, timestamp, latitude, longitude. The Long timestamp is
        // sent as decimal text, and each coordinate string is passed as given, so a value like
        // "-23.5" arrives unchanged.
        return FormBody.Builder()
            .addEncoded("idViagem", idTrip)
            .addEncoded("timestamp", timestamp.toString())
            .addEncoded("latitude", latitude.toString())
            .addEncoded("longitude", longitude.toString())
            .build()
    }

    override fun parseParamsFromUrl(): HttpUrl {
        return BASE_URL.newBuilder().addPathSegments("Jornada/finalizar").build()
    }

    companion object {

        fun responseRequest(response: JSONObject?): Boolean {
            return true
        }

    }
}
