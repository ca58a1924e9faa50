/*
 * Describes a GET request for the ANTT vehicle list and parses its reply into ModelVehicles.
 * getUrl delegates to parseParamsFromUrl, and both body methods return null, so no body is sent.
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

class RequestGetVehiclesAntt : ModelRequest(RequestType.ANTT_VEHICLES, RequestMethod.GET), RequestServices {

    override fun getUrl(): HttpUrl {
        return parseParamsFromUrl()
    }

    override fun parseParams(): RequestBody? {
        return null
    }

    /**
     * addPathSegments splits on the slash, so this appends two segments, Antt and veiculos, and
     * the slash itself is not percent-encoded.
     */
    override fun parseParamsFromUrl(): HttpUrl {
        return BASE_URL.newBuilder().addPathSegments("Antt/veiculos").build()
    }

    override fun getParams(): RequestBody? {
        return null
    }

    companion object {

        fun responseRequest(response: JSONObject?): List<ModelVehicles> {
            // The reply must hold a JSON array under list, or getJSONArray throws; a null reply
            // makes the text "null" reach Gson instead.
            val jsonString = response?.getJSONArray("list").toString()
            val listType =
                object : TypeToken<List<ModelVehicles>>() {}.type
            return Gson().fromJson(jsonString, listType)
        }

    }
}
