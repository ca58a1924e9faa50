/*
 * Calls the Conversa/iniciar endpoint for a contact id and uses Gson to decode the reply into
 * ModelChatMain. As with the other GET requests here, the URL is rebuilt on each getUrl call and
 * no body is sent.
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

class RequestGetStartConversation(val idContato: Int)
    : ModelRequest(
    RequestType.CHAT_START_CONVERSATION,
    RequestMethod.GET
), RequestServices {

    override fun getUrl() = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL
            .newBuilder()
            .addPathSegments("Conversa/iniciar")
            .addEncodedQueryParameter("idContato", idContato.toString())
            .build()

    override fun getParams(): RequestBody? = null

    override fun parseParams(): RequestBody? = null


    companion object {
        fun responseRequest(response: JSONObject?): ModelChatMain {
            return Gson().fromJson(response.toString(), object : TypeToken<ModelChatMain>() {}.type)
        }
    }
}
