/*
 * Describes the POST to Jornada/enviarAcao that reports a stop during a trip. It sends the trip
 * id, a numeric id, the position, the timestamp and a reason text as a URL-encoded form. getParams
 * and getUrl forward to parseParams and parseParamsFromUrl.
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

class RequestPostStopTripWorkDay(
    val idTrip: String,
    val id: Int,
    val latitude: String?,
    val longitude: String?,
    val timestamp: Long,
    val motivo: String?
) : ModelRequest(
    RequestType.WORK_DAY_SEND_STOP,
    RequestMethod.POST
), RequestServices {
    override fun getParams(): RequestBody = parseParams()
    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    /**
     * Every field but the reason goes through addEncoded and is sent as given, without
     * percent-escaping. Only descricaoCustomizada is escaped, by add.
     */
    override fun parseParams(): RequestBody {
        // motivo must not be null: the !! throws NullPointerException while the body is being
        // built. A coordinate not yet known is sent as the text "null", as the start request does.
        return FormBody.Builder()
            .addEncoded(
                "idViagem", idTrip
            )
            .addEncoded(
                "id", id.toString()
            )
            .addEncoded(
                "latitude", latitude.toString()
            )
            .addEncoded(
                "longitude", longitude.toString()
            )
            .addEncoded(
                "timestamp", timestamp.toString()
            )
            .add(
                "descricaoCustomizada", motivo!!
            )
            .build()
    }

    override fun parseParamsFromUrl(): HttpUrl {
        return BASE_URL.newBuilder()
            .addPathSegments(
                "Jornada/enviarAcao"
            ).build()
    }

    companion object {
        /**
         * The reply is not read; any response, null included, yields true.
         */
        fun responseRequest(response: JSONObject?) = true
    }
}
