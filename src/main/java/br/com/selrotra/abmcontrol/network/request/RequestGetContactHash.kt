/*
 * Fetches one contact's data by hash with a GET to Contato/dadosHash carrying the hash query
 * parameter, with no body. The companion maps the whole reply object, not a list entry, onto a
 * single ModelChatMain.
 */
package br.com.selrotra.abmcontrol.network.request

import br.com.selrotra.abmcontrol.constant.RequestMethod
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.model.ModelChatMain
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.network.service.RequestServices
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

class RequestGetContactHash(private val hash: String): ModelRequest(RequestType.CONTACT_FROM_HASH, RequestMethod.GET), RequestServices {

    override fun getUrl(): HttpUrl {
        return parseParamsFromUrl()
    }

    override fun parseParamsFromUrl(): HttpUrl {
        val url = BASE_URL.newBuilder()
        url.addPathSegments("Contato/dadosHash")
        // addQueryParameter percent-encodes the hash, unlike the encoded variant used in some
        // sibling requests, so characters such as & or = in it cannot split the query.
        url.addQueryParameter("hash", hash)
        return url.build()
    }

    override fun getParams(): RequestBody? {
        return null
    }

    override fun parseParams(): RequestBody? {
        return null
    }

    companion object {
        fun responseRequest(response: JSONObject?): ModelChatMain {
            return Gson().fromJson(response.toString(), object : TypeToken<ModelChatMain>() {}.type)
        }
    }

}
