/*
 * Builds the multipart POST request to "Conversa/iniciarGrupo" that starts a group chat.
 * parseParams adds the group name, adds the image only when one is given, and then adds one
 * indexed field for each participant id. The companion's responseRequest reads the reply into
 * ModelResponseRequestSendMessage with Gson.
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

class RequestPostStartGroup(
        val listPartcipants: List<Int>,
        val groupName: String,
        val groupImage: String?
): ModelRequest(RequestType.CHAT_START_GROUP, RequestMethod.POST), RequestServices {

    /**
     * "$1" is not a Kotlin template here, because a digit cannot begin a name. The key therefore
     * holds the literal "$1", which parseParams replaces later.
     */
    private val KEY_PARTICIPANTS = "participantes[$1]"
    private val KEY_GROUP_NAME = "nomeGrupo"
    private val KEY_GROUP_IMAGE = "imageGrupo"

    override fun getUrl(): HttpUrl {
        return this.parseParamsFromUrl()
    }

    override fun getParams(): RequestBody {
        return this.parseParams()
    }

    override fun parseParams(): RequestBody {
        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)

        builder.addFormDataPart(this.KEY_GROUP_NAME, this.groupName)

        // groupImage is a val, so it smart-casts to String inside this check. When it is null, no
        // image part is sent at all.
        if (groupImage != null) {
            builder.addFormDataPart(this.KEY_GROUP_IMAGE, this.groupImage)
        }

        // "$1" in the key is replaced by the participant's index
        for((i, id) in listPartcipants.withIndex()) {
            // For listPartcipants [12, 40], this sends participantes[0]=12 and
            // participantes[1]=40. An empty list sends no participant parts, only the name and
            // optional image.
            builder.addFormDataPart(this.KEY_PARTICIPANTS.replace("\$1","$i", false), id.toString())
        }

        return builder.build()
    }

    override fun parseParamsFromUrl(): HttpUrl {
        return this.BASE_URL
            .newBuilder()
            .addPathSegments("Conversa/iniciarGrupo")
            .build()
    }

    companion object {
        fun responseRequest(response: JSONObject): ModelResponseRequestSendMessage {
            return Gson().fromJson(response.toString(), object : TypeToken<ModelResponseRequestSendMessage>() {}.type)
        }
    }
}
