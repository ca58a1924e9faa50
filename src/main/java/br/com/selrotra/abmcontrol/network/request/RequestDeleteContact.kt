/*
 * Builds a DELETE request for one contact. The URL is the Contato path with the contact id in the
 * idContato query parameter, and no body is sent. The companion parses the server's reply into a
 * list of contacts. getUrl calls parseParamsFromUrl, so each call builds a new URL from BASE_URL.
 */
package br.com.selrotra.abmcontrol.network.request

import android.util.Log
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

class RequestDeleteContact(private val idContact: Int): ModelRequest(RequestType.CONTACT_DELETE, RequestMethod.DELETE), RequestServices {

    override fun getUrl(): HttpUrl {
        return parseParamsFromUrl()
    }

    override fun parseParamsFromUrl(): HttpUrl {
        val url = BASE_URL.newBuilder()
        url.addPathSegments("Contato")
        // addEncodedQueryParameter writes the value without percent-encoding, which an Int needs
        // none of; an id of 42 gives idContato=42.
        url.addEncodedQueryParameter("idContato", "${idContact}")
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
            Log.e("HUSS", response.toString())
            // The list array is turned back into JSON text so Gson can read it against the
            // List<ModelContact> type token.
            val json = response?.getJSONArray("list").toString()
            return Gson().fromJson(json, object : TypeToken<List<ModelContact>>() {}.type)
        }
    }
}
