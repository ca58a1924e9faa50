/*
 * Builds the POST request to "Antt/iniciarViagem" that starts a trip. parseParams always adds six
 * required fields, converting the numbers to text, and adds each of the three optional fields only
 * when it is non-null. The companion's responseRequest maps the reply JSON to ModelANTT with Gson.
 */
package br.com.selrotra.abmcontrol.network.request

import br.com.selrotra.abmcontrol.constant.RequestMethod
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.model.ModelANTT
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.network.service.RequestServices
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * The last three parameters are optional. A null value leaves its field out of the form entirely
 * rather than sending it empty.
 */
class RequestPostStartTripAntt (
        val idLog: Int,
        val registerTypeTrip: Int,
        val lineDirection: Int,
        val timestampGenerate: Long,
        val idVehicle: Int,
        val timezone: String,
        val authorizationTrip: String?,
        val timestampTripInit: Long?,
        val identifyLine: String?
): ModelRequest(RequestType.ANTT_START_TRIP, RequestMethod.POST), RequestServices {

    override fun getUrl(): HttpUrl {
        return this.parseParamsFromUrl()
    }

    override fun getParams(): RequestBody {
        return this.parseParams()
    }

    override fun parseParams(): RequestBody {

        // Ints and Longs are sent as decimal strings. The texts go through add, so a "+" in an
        // offset like "+03:00" reaches the server as "+", not as a space.
        val builder = FormBody.Builder()
            .addEncoded("idLog", this.idLog.toString())
            .addEncoded("tipoRegistroViagem", this.registerTypeTrip.toString())
            .addEncoded("sentidoLinha", this.lineDirection.toString())
            .addEncoded("timestampGerado", this.timestampGenerate.toString())
            .addEncoded("idVeiculo", this.idVehicle.toString())
            .add("timezone", this.timezone)

        // These are vals of this class, so the null checks smart-cast them to non-null types for
        // the builder calls.
        if (this.authorizationTrip != null) {
            builder.add("autorizacaoViagem", this.authorizationTrip)
        }
        if (this.timestampTripInit != null) {
            // The Long start timestamp is sent as decimal text through addEncoded, like the
            // required numeric fields.
            builder.addEncoded("timestampInicioViagem", this.timestampTripInit.toString())
        }
        if (this.identifyLine != null) {
            // The line identifier uses add, so its text is percent-encoded the same way as the
            // timezone and authorization fields.
            builder.add("identificacaoLinha", this.identifyLine)
        }

        return builder.build()
    }

    override fun parseParamsFromUrl(): HttpUrl {
        return this.BASE_URL
            .newBuilder()
            .addPathSegments("Antt/iniciarViagem")
            .build()
    }

    companion object {
        /**
         * A null response becomes the text "null" before parsing. The result is returned as
         * ModelANTT without further checks.
         */
        fun responseRequest(response: JSONObject?): ModelANTT {
            return Gson().fromJson(response.toString(), object : TypeToken<ModelANTT>() {}.type)
        }
    }
}
