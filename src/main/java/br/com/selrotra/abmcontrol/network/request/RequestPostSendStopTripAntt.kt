/*
 * Builds the POST request to "Antt/enviarParada" that reports a stop during a trip. The form
 * carries the trip id, the generation timestamp and the stop reason id. The companion's
 * responseRequest gives no parsed result.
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

class RequestPostSendStopTripAntt(
    val idTrip: String,
    val timestampGenerated: Long,
    val idStopMotive: Int)
    : ModelRequest(RequestType.ANTT_SEND_STOP, RequestMethod.POST), RequestServices {

    override fun getUrl(): HttpUrl {
        return this.parseParamsFromUrl()
    }

    override fun getParams(): RequestBody {
        return this.parseParams()
    }

    override fun parseParams(): RequestBody {
        // The Long and Int values are sent as decimal strings, for example 1700000000000 and 4.
        // idTrip is sent through addEncoded as given.
        return FormBody.Builder()
            .addEncoded("idViagem", this.idTrip)
            .addEncoded("timestampGerado", this.timestampGenerated.toString())
            .addEncoded("idMotivoParada", this.idStopMotive.toString())
            .build()
    }

    override fun parseParamsFromUrl(): HttpUrl {
        return this.BASE_URL
            .newBuilder()
            .addPathSegments("Antt/enviarParada")
            .build()
    }

    companion object {
        /**
         * The JSON is not read: true is returned for every response passed in.
         */
        fun responseRequest(response: JSONObject): Boolean {
            return true
        }
    }

}
