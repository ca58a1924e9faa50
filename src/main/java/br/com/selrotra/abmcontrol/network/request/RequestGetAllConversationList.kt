/*
 * Fetches the initial conversation list with a GET to Conversa/inicial, with no query parameters
 * and no body. The companion reads the reply's list entry and maps it through Gson to a list of
 * ModelChatMain.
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

class RequestGetAllConversationList : ModelRequest(RequestType.CHAT_LIST_ALL_CONVERSATION, RequestMethod.GET), RequestServices {

    override fun getUrl(): HttpUrl {
        return parseParamsFromUrl()
    }

    override fun parseParamsFromUrl(): HttpUrl {
        val url = BASE_URL.newBuilder()
        url.addPathSegments("Conversa/inicial")
        return url.build()
    }

    override fun getParams(): RequestBody? {
        return null
    }

    override fun parseParams(): RequestBody? {
        return null
    }

    companion object {
        fun responseRequest(response: JSONObject?): List<ModelChatMain> {
            // get("list") returns the stored value, and its toString gives the JSON text for Gson;
            // unlike getJSONArray, get does not check that the entry is an array.
            return Gson().fromJson(response?.get("list").toString(), object : TypeToken<List<ModelChatMain>>() {}.type)
        }
    }

}
