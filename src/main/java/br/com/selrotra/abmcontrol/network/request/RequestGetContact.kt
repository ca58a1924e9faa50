/*
 * Lists contacts with a GET to the Contato path, with no query parameters and no body.
 * RequestDeleteContact uses the same path and differs only by its method and an idContato
 * parameter. The companion parses the reply's list array into ModelContact objects.
 */
package br.com.selrotra.abmcontrol.network.request

import br.com.selrotra.abmcontrol.constant.RequestMethod
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.model.ModelContact
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.network.service.RequestServices
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

class RequestGetContact: ModelRequest(RequestType.CONTACT_LIST, RequestMethod.GET), RequestServices {

    override fun getUrl(): HttpUrl {
        return parseParamsFromUrl()
    }

    override fun parseParamsFromUrl(): HttpUrl {
        val url = BASE_URL.newBuilder()
        url.addPathSegments("Contato")
        return url.build()
    }

    override fun getParams(): RequestBody? {
        return null
    }

    override fun parseParams(): RequestBody? {
        return null
    }

    companion object {
        fun responseRequest(response: JSONObject?): List<ModelContact> {
            val json = response?.getJSONArray("list").toString()
            // The elvis gives an empty mutable list when Gson returns null, as it does for the
            // text null.
            return Gson().fromJson(json, object : TypeToken<List<ModelContact>>() {}.type) ?: arrayListOf()
        }
    }

}
