/*
 * Builds the POST request that registers a push id for the PushNotification path. It sends the
 * push id, the operating-system type and a client index as an encoded form body. The companion's
 * responseRequest does not read the server's reply.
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

class RequestPostRegisterPushId(val typeSO: String, val pushId: String) : ModelRequest(
    RequestType.PUSH_NOTIFICATION_REGISTER,
    RequestMethod.POST
), RequestServices {

    private val KEY_PUSH_ID = "push_id"
    private val KEY_SO_TYPE = "tipo_so"
    private val KEY_INDICE_CLIENTE = "indice_cliente"

    override fun getUrl(): HttpUrl {
        return this.parseParamsFromUrl()
    }

    override fun getParams(): RequestBody {
        return this.parseParams()
    }

    override fun parseParams(): RequestBody {
        // The push id and OS type go through addEncoded as given, so they are not escaped.
        return FormBody.Builder()
            .addEncoded(KEY_PUSH_ID, this.pushId)
            .addEncoded(KEY_SO_TYPE, this.typeSO)
            .addEncoded(KEY_INDICE_CLIENTE, "7259") // fixed client index
            .build()
    }

    override fun parseParamsFromUrl(): HttpUrl {
        return this.BASE_URL
            .newBuilder()
            .addPathSegments("PushNotification")
            .build()
    }

    companion object {
        /**
         * The JSON is ignored and true is returned for any response, so a reply that reaches this
         * method always counts as success.
         */
        fun responseRequest(response: JSONObject) : Any {
            return true
        }
    }
}
