/*
 * Builds a GET request that asks the server for a group's description by conversation id, then
 * turns the JSON reply into a ModelGroupDescriptionPhoto. The URL is rebuilt from BASE_URL on
 * every getUrl call and no body is sent. The parser sits in the companion object, so it needs no
 * request instance.
 */
package br.com.selrotra.abmcontrol.network.request

import br.com.selrotra.abmcontrol.constant.RequestMethod
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.model.ModelGroupDescriptionPhoto
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.network.service.RequestServices

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import okhttp3.HttpUrl
import okhttp3.RequestBody

import org.json.JSONObject

class RequestGetGroupDescription(private val idConversation: String)
    : ModelRequest(
    RequestType.CHAT_GET_DESCRIPTION_IMAGE,
    RequestMethod.GET
), RequestServices {

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL
            .newBuilder()
            .addPathSegments("Conversa/nomeGrupo")
            .addQueryParameter("idGrupo", idConversation)
            .build()


    override fun getParams(): RequestBody? = null

    override fun parseParams(): RequestBody? = null

    companion object {
        fun responseRequest(response: JSONObject?): ModelGroupDescriptionPhoto {
            // The JSONObject is turned back into text because Gson parses strings, not org.json
            // objects.
            return Gson().fromJson(response.toString(), object : TypeToken<ModelGroupDescriptionPhoto>() {}.type)
        }
    }

}
