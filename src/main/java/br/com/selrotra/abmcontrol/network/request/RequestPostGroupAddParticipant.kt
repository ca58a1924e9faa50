/*
 * Adds participants to a chat group by posting the group id and an indexed list of participant ids
 * as a form to Conversa/participante under BASE_URL. The companion parser reads the reply's list
 * into ModelContact entries.
 */
package br.com.selrotra.abmcontrol.network.request

import br.com.selrotra.abmcontrol.constant.RequestMethod
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.model.ModelContact
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.network.service.RequestServices

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.RequestBody

import org.json.JSONObject

class RequestPostGroupAddParticipant(private val idGroup: String, private val participants: List<Int>) :
    ModelRequest(RequestType.CHAT_GROUP_ADD_PARTICIPANT, RequestMethod.POST), RequestServices {

    override fun getUrl(): HttpUrl {
        return parseParamsFromUrl()
    }

    override fun getParams(): RequestBody? {
        return parseParams()
    }

    override fun parseParams(): RequestBody? {
        val form = FormBody.Builder()
        form.addEncoded("idGrupo", idGroup)
        // Each id gets its own indexed key in list order: participants [7, 12] give
        // participantes[0]=7 and participantes[1]=12, and an empty list sends only idGrupo.
        for ((index, id) in participants.withIndex()) {
            form.addEncoded("participantes[$index]", id.toString())
        }
        return form.build()
    }

    override fun parseParamsFromUrl(): HttpUrl {
        return BASE_URL.newBuilder().addPathSegments("Conversa/participante").build()
    }

    companion object {

        fun responseRequest(response: JSONObject?): List<ModelContact> {
            // A null reply, or one without list, is parsed as an empty JSON array; otherwise
            // getString returns the array's JSON text.
            val jsonString : String = if (response != null && response.has("list")) response.getString("list") else "[]"
            val listType =
                object : TypeToken<List<ModelContact>?>() {}.type
            // Falls back to an empty list if Gson yields null, so callers never get null.
            return Gson().fromJson(jsonString, listType) ?: emptyList()
        }

    }
}
