/*
 * Describes a GET request for the work-day vehicle list, built the same way as the ANTT one but on
 * Jornada/veiculos. getParams routes through parseParams, which returns null, so the request
 * carries no body, and getUrl routes through parseParamsFromUrl.
 */
package br.com.selrotra.abmcontrol.network.request

import br.com.selrotra.abmcontrol.constant.RequestMethod
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.model.ModelVehicles
import br.com.selrotra.abmcontrol.network.service.RequestServices

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import okhttp3.HttpUrl
import okhttp3.RequestBody

import org.json.JSONObject

class RequestGetVehiclesWorkDay : ModelRequest(RequestType.WORK_DAY_VEHICLES, RequestMethod.GET), RequestServices {

    override fun getParams(): RequestBody? {
        return parseParams()
    }

    override fun getUrl(): HttpUrl {
        return parseParamsFromUrl()
    }

    override fun parseParams(): RequestBody? {
        return null
    }

    override fun parseParamsFromUrl(): HttpUrl {
        return BASE_URL.newBuilder().addPathSegments("Jornada/veiculos").build()
    }

    companion object {

        fun responseRequest(response: JSONObject?): List<ModelVehicles> {
            // Only the array under list is parsed: a missing list key makes getJSONArray throw
            // JSONException, and a null reply yields the text "null" for Gson.
            val jsonString = response?.getJSONArray("list").toString()
            val listType =
                object : TypeToken<List<ModelVehicles>>() {}.type
            return Gson().fromJson(jsonString, listType)
        }

    }
}
