/*
 * Builds a DELETE request for a chat group's photo at Conversa/fotoGrupo. The group is named by
 * the idGrupo query parameter, and no body is sent. The companion's responseRequest does not read
 * the reply and returns true.
 */
package br.com.selrotra.abmcontrol.network.request

import br.com.selrotra.abmcontrol.constant.RequestMethod
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.network.service.RequestServices
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

class RequestDeleteGroupImage(private val idGroup: String): ModelRequest(RequestType.CHAT_GROUP_DELETE_PHOTO, RequestMethod.DELETE), RequestServices {

    override fun getUrl(): HttpUrl {
        return parseParamsFromUrl()
    }

    override fun parseParamsFromUrl(): HttpUrl {
        val url = BASE_URL.newBuilder()
        url.addPathSegments("Conversa/fotoGrupo")
        // The group id goes through addEncodedQueryParameter, so it is placed in the URL as given,
        // without percent-encoding, and must already be URL-safe.
        url.addEncodedQueryParameter("idGrupo", idGroup)
        return url.build()
    }

    override fun getParams(): RequestBody? {
        return null
    }

    override fun parseParams(): RequestBody? {
        return null
    }

    companion object {
        fun responseRequest(response: JSONObject?): Boolean {
            return true
        }
    }

}
