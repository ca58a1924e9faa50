/*
 * Builds a GET request for a group's details, keyed by conversation id, and uses Gson to decode
 * the JSON reply into ModelGroupDetails. getUrl only delegates to parseParamsFromUrl, so both
 * return the same freshly built URL, and neither params method produces a body.
 */
package br.com.selrotra.abmcontrol.network.request

import br.com.selrotra.abmcontrol.constant.RequestMethod
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.model.ModelGroupDetails
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.network.service.RequestServices

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import okhttp3.HttpUrl
import okhttp3.RequestBody

import org.json.JSONObject

class RequestGetGroupInfo(val idConversation: String)
    : ModelRequest(
    RequestType.CHAT_GROUP_INFO,
    RequestMethod.GET
), RequestServices {

    override fun getUrl() = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL
            .newBuilder()
            .addPathSegments("Conversa/dadosGrupo")
            .addQueryParameter("idConversa", idConversation)
            .build()

    override fun getParams(): RequestBody? = null

    override fun parseParams(): RequestBody? = null

    companion object {
        fun responseRequest(response: JSONObject?): ModelGroupDetails {
            // Gson maps the reply onto ModelGroupDetails by field name after the object is
            // re-serialized to text.
            return Gson().fromJson(response.toString(), object : TypeToken<ModelGroupDetails>() {}.type)
        }
    }

}
