/*
 * Removes participants from a chat group with a DELETE to Conversa/participante. The query string
 * holds the group id plus one indexed entry for each participant id, and no body is sent. The
 * companion turns the reply's list into contacts and falls back to an empty list when the reply or
 * its list entry is absent.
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

/** Responsavel por deletar participantes do grupo */
class RequestDeleteParticipantGroup(
    private val idsParticipant: List<Int>,
    private val idGroup: String
) : ModelRequest(RequestType.CHAT_GROUP_DELETE_PARTICIPANT, RequestMethod.DELETE), RequestServices
{

    override fun getUrl(): HttpUrl {
        return parseParamsFromUrl()
    }

    override fun parseParamsFromUrl(): HttpUrl {
        val url = BASE_URL.newBuilder()
        url.addPathSegments("Conversa/participante")
        url.addQueryParameter("idGrupo", idGroup)
        // Each id is paired with its position, so ids [7, 9] give participantes[0]=7 and
        // participantes[1]=9; an empty list adds no participant parameters.
        for ((index, id) in idsParticipant.withIndex()) {
            url.addQueryParameter("participantes[$index]", id.toString())
        }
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
            // getString returns the list entry as JSON text for Gson, and "[]" is used when the
            // reply is null or has no list.
            val jsonArrString = if (response != null && response.has("list")) {
                response.getString("list")
            } else {
                "[]"
            }
            // The elvis covers Gson returning null, as it does when the list entry holds JSON
            // null.
            return Gson().fromJson(jsonArrString, object : TypeToken<List<ModelContact>>() {}.type)
                    ?: emptyList()
        }
    }

}
