/*
 * Describes the POST that starts a work day at Jornada/iniciar. The caller passes the vehicle, the
 * second driver, time, position, timezone and assistant ids, and parseParams packs them into a
 * multipart form. getParams and getUrl only forward to parseParams and parseParamsFromUrl. The
 * request type and method go to ModelRequest's constructor, and responseRequest in the companion
 * reads the server's JSON reply into a ModelWorkDay with Gson.
 */
package br.com.selrotra.abmcontrol.network.request

import android.util.Log

import br.com.selrotra.abmcontrol.constant.RequestMethod
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.model.ModelWorkDay
import br.com.selrotra.abmcontrol.network.service.RequestServices

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import okhttp3.HttpUrl
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONObject

class RequestPostStartWorkDay(
    private val idVeiculo: String?,
    private val driverTwo: Int?,
    private val doisMotorista: Boolean?,
    private val timestamp: Long?,
    private val latitude: String?,
    private val longitude: String?,
    private val timezone: String,
    private val assistente: List<Int>
) : ModelRequest(
    RequestType.WORK_DAY_START_TRIP,
    RequestMethod.POST
), RequestServices {

    /**
     * Form field names the server expects; each value is sent as its own form part.
     */
    private val KEY_TWO_DRIVER = "doisMotoristas"
    private val KEY_VEHICLE = "veiculoId"
    private val KEY_SECOND_DRIVER = "segundoMotoristaUsuarioId"
    private val KEY_TIMESTAMP = "timestamp"
    private val KEY_LATITUDE = "latitude"
    private val KEY_LONGITUDE = "longitude"
    private val KEY_TIMEZONE = "timezone"
    // "$1" is replaced by the index of each assistant
    private val KEY_AJUDANTES = "ajudantes[\$1]"

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun getParams(): RequestBody = parseParams()

    override fun parseParams(): RequestBody {

        // Writes every value at error level under a fixed tag each time the body is built.
        Log.e(
            "JORVEN",
            "\n dois motoristas: $doisMotorista " +
                    "\n id veículo: $idVeiculo " +
                    "\n dois motoristas: $driverTwo" +
                    "\n timestamp: $timestamp" +
                    "\n latitude: $latitude" +
                    "\n longitude: $longitude" +
                    "\n timezone: $timezone" +
                    "\n assistent id: $assistente"
        )

        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        // toString on a nullable value sends the text "null" when the value is missing, so these
        // parts are never left out; only timezone is non-null and goes in as given.
        builder.addFormDataPart(KEY_TWO_DRIVER, doisMotorista.toString())
        builder.addFormDataPart(KEY_VEHICLE, idVeiculo.toString())
        builder.addFormDataPart(KEY_SECOND_DRIVER, driverTwo.toString())
        builder.addFormDataPart(KEY_TIMESTAMP, timestamp.toString())
        builder.addFormDataPart(KEY_LATITUDE, latitude.toString())
        builder.addFormDataPart(KEY_LONGITUDE, longitude.toString())
        builder.addFormDataPart(KEY_TIMEZONE, timezone)
        // The escaped \$ keeps "$1" literal in KEY_AJUDANTES. For assistente [7, 12] the parts are
        // ajudantes[0]=7 and ajudantes[1]=12, and an empty list adds no ajudantes part at all.
        assistente.forEachIndexed { index, item ->
            builder.addFormDataPart(
                KEY_AJUDANTES.replace(
                    "$1",
                    index.toString()
                ), item.toString()
            )
        }

        return builder.build()
    }

    /**
     * addEncodedPathSegments splits at the slash, adding Jornada and iniciar to BASE_URL's path
     * without escaping them.
     */
    override fun parseParamsFromUrl(): HttpUrl {
        return BASE_URL.newBuilder()
            .addEncodedPathSegments(
                "Jornada/iniciar"
            ).build()
    }

    companion object {
        /**
         * The JSON object is turned back into text so Gson can read it; the anonymous TypeToken
         * subclass carries the target type to fromJson.
         */
        fun responseRequest(response: JSONObject?): ModelWorkDay {
            val type = object : TypeToken<ModelWorkDay?>() {}.type
            return Gson().fromJson(
                response.toString(),
                type
            )
        }
    }

}
