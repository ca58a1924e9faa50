/*
 * Builds the multipart POST request that sends one chat message to "Conversa/enviar". parseParams
 * always adds the conversation id, timestamp and type. It then adds either the text part or the
 * file and MIME parts, depending on typeMessage. The companion's responseRequest maps the reply
 * JSON to ModelResponseRequestSendMessage with Gson.
 */
package br.com.selrotra.abmcontrol.network.request

import br.com.selrotra.abmcontrol.constant.RequestMethod
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.model.ModelResponseRequestSendMessage
import br.com.selrotra.abmcontrol.network.service.RequestServices
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.HttpUrl
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject

class RequestPostSendMessageChat (
        val idConversation: String,
        val timestamp: String,
        val typeMessage: String,
        val textMessage: String?,
        val arquive: String?,
        val mimeArchive: String?)
    : ModelRequest(RequestType.CHAT_SEND_MESSAGE, RequestMethod.POST), RequestServices {

    private val KEY_ID_CONVERSA = "idConversa"
    private val KEY_MIME_ARQUIVO = "mimeArquivo"
    private val KEY_TIMESTAMP = "timestamp"
    private val KEY_TYPE = "tipo"
    private val KEY_TEXT = "texto"
    private val KEY_ARCHIVE = "arquivo"

    override fun getUrl(): HttpUrl {
        return this.parseParamsFromUrl()
    }

    override fun getParams(): RequestBody {
        return this.parseParams()
    }

    override fun parseParams(): RequestBody {

        // A multipart body is used here rather than FormBody. Each value then travels as its own
        // form-data part, which lets the file content in arquive be sent alongside the other
        // fields.
        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        builder.addFormDataPart(this.KEY_ID_CONVERSA, this.idConversation)
        builder.addFormDataPart(this.KEY_TIMESTAMP, this.timestamp)
        builder.addFormDataPart(this.KEY_TYPE, this.typeMessage)

        // type "3" is a text message, anything else carries a file
        if(this.typeMessage == "3"){
            // The caller must give a non-null textMessage when typeMessage is "3". If it is null,
            // the !! throws NullPointerException and no body is built.
            builder.addFormDataPart(this.KEY_TEXT, this.textMessage!!)
        } else{
            // For any other type, for example "1", both arquive and mimeArchive must be non-null,
            // or the !! throws. The text part is then never sent.
            builder.addFormDataPart(this.KEY_ARCHIVE, this.arquive!!)
            builder.addFormDataPart(this.KEY_MIME_ARQUIVO, this.mimeArchive!!)
        }

        return builder.build()
    }

    override fun parseParamsFromUrl(): HttpUrl {
        return this.BASE_URL
                .newBuilder()
                .addPathSegments("Conversa/enviar")
                .build()
    }

    companion object {
        /**
         * A null response becomes the text "null" before Gson reads it.
         */
        fun responseRequest(response: JSONObject?): ModelResponseRequestSendMessage {
            return Gson().fromJson(response.toString(), object : TypeToken<ModelResponseRequestSendMessage>() {}.type)
        }
    }
}
