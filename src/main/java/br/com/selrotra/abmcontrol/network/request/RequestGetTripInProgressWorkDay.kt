/*
 * Asks the Jornada/emAndamento path for the work-day trip in progress and decodes the whole reply
 * into one ModelWorkDay. No query parameters or body are sent.
 */
package br.com.selrotra.abmcontrol.network.request

import br.com.selrotra.abmcontrol.constant.RequestMethod
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.model.ModelWorkDay
import br.com.selrotra.abmcontrol.network.service.RequestServices

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import okhttp3.HttpUrl
import okhttp3.RequestBody

import org.json.JSONObject

class RequestGetTripInProgressWorkDay
    : ModelRequest(
    RequestType.WORK_DAY_TRIP_IN_PROGRESS,
    RequestMethod.GET
), RequestServices {

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
            .addPathSegments("Jornada/emAndamento")
            .build()

    override fun getParams(): RequestBody? = null

    override fun parseParams(): RequestBody? = null

    companion object {
        fun responseRequest(response: JSONObject?): ModelWorkDay? {
            // The result is nullable because a null response becomes the text null, which Gson
            // decodes to null. Any other reply is mapped field by field onto ModelWorkDay.
            return Gson().fromJson(response.toString(), object : TypeToken<ModelWorkDay>() {}.type)
        }
    }
}
