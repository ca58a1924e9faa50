/*
 * Fetches assistants with a GET to Jornada/assistentes, sending no query parameters and no body,
 * because getParams goes through parseParams, which returns null. The companion turns the reply's
 * list array into a list of ModelAssistent.
 */
package br.com.selrotra.abmcontrol.network.request

import br.com.selrotra.abmcontrol.constant.RequestMethod
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.model.ModelAssistent
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.network.service.RequestServices
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

class RequestGetAssistent : ModelRequest(RequestType.WORK_DAY_ASSISTENT, RequestMethod.GET), RequestServices {

    override fun getParams(): RequestBody? {
        return parseParams()
    }

    override fun getUrl(): HttpUrl {
        return parseParamsFromUrl()
    }

    override fun parseParamsFromUrl(): HttpUrl {
        val url = BASE_URL.newBuilder()
        url.addPathSegments("Jornada/assistentes")
        return url.build()
    }

    override fun parseParams(): RequestBody? {
        return null
    }

    companion object {
        fun responseRequest(response: JSONObject?): List<ModelAssistent> {
            // getJSONArray requires list to be an array and throws JSONException otherwise; the
            // array's toString gives the JSON text that Gson parses.
            val json = response?.getJSONArray("list").toString()
            return Gson().fromJson(json, object : TypeToken<List<ModelAssistent>>() {}.type)
        }
    }

}
