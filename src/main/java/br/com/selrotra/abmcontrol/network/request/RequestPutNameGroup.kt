/*
 * Describes the PUT to Conversa/nomeGrupo that renames a chat group. It sends the new name and the
 * group id as a URL-encoded form, and responseRequest returns the name found in the reply.
 */
package br.com.selrotra.abmcontrol.network.request

import br.com.selrotra.abmcontrol.constant.RequestMethod
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.network.service.RequestServices

import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.RequestBody

import org.json.JSONObject

class RequestPutNameGroup(
    val newName: String,
    val idGroup: String
) : ModelRequest(
    RequestType.CHAT_GROUP_UPDATE_NAME,
    RequestMethod.PUT
), RequestServices {
    override fun getUrl(): HttpUrl = parseParamsFromUrl()
    override fun getParams(): RequestBody = parseParams()

    /**
     * The group id goes through addEncoded and is sent exactly as given, so it has to be form-safe
     * already.
     */
    override fun parseParams(): RequestBody {
        // The name goes in through add, which escapes a % sequence, + or & in it.
        return FormBody.Builder()
            .add(
                "nome", newName
            )
            .addEncoded(
                "idGrupo", idGroup
            )
            .build()
    }

    override fun parseParamsFromUrl(): HttpUrl {
        return BASE_URL.newBuilder()
            .addPathSegments(
                "Conversa/nomeGrupo"
            )
            .build()
    }

    companion object {
        /**
         * Gives the nome value from the reply, or an empty string when the reply is null or has no
         * nome key.
         */
        fun responseRequest(response: JSONObject?): String =
            if (response != null && response.has("nome")) response.getString("nome") else ""
    }
}
