/*
 * Fetches one page of a conversation's messages and prepares them for display. The URL carries the
 * conversation id, a fixed page size of 50 and the caller's offset. The companion parser decodes
 * the reply into ModelResponseChat, fills each message's dataLabel from its timestamp, and then
 * reverses the message list in place.
 */
package br.com.selrotra.abmcontrol.network.request

import br.com.selrotra.abmcontrol.constant.RequestMethod
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.extension.formateTimestampForDate
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.model.ModelResponseChat
import br.com.selrotra.abmcontrol.network.service.RequestServices

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import okhttp3.HttpUrl
import okhttp3.RequestBody

import org.json.JSONObject

class RequestGetMessagesConversations(val idConversa: String, val offset: String)
    : ModelRequest(RequestType.CHAT_MESSAGES_CONVERSATION, RequestMethod.GET), RequestServices {

    override fun getUrl() = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
            .addPathSegments("Conversa/mensagens")
            .addQueryParameter("id", idConversa)
            .addQueryParameter("limit", "50")
            .addQueryParameter("offset", offset)
            .build()

    override fun getParams(): RequestBody? = null

    override fun parseParams(): RequestBody? = null



    companion object {
        fun responseRequest(response: JSONObject?): ModelResponseChat {
            val chat: ModelResponseChat = Gson().fromJson(response.toString(), object : TypeToken<ModelResponseChat>() {}.type)

            //Para verificar e inserir o tipo dado timestamp na lista
            for (message in chat.mensagens) {
                // Formatting is attempted only when a timestamp exists, and messages with a null
                // data keep their dataLabel untouched.
                if(message.data!=null){
                    message.dataLabel = message.data.formateTimestampForDate()
                }

            }
            // The list is reversed in place after labeling, so each label stays with its message.
            // For example, a page received as [A, B, C] is returned as [C, B, A].
            chat.mensagens.reverse()

            return chat
        }
    }

}
