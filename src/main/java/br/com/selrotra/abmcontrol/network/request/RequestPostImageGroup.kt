/*
 * Changes a chat group's photo by posting the group id and the image as base64 text in a multipart
 * form to Conversa/fotoGrupo under BASE_URL. getParams and getUrl delegate to parseParams and
 * parseParamsFromUrl, and the companion parser pulls the image value out of the reply.
 */
package br.com.selrotra.abmcontrol.network.request

import br.com.selrotra.abmcontrol.constant.RequestMethod
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.network.service.RequestServices

import okhttp3.HttpUrl
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONObject

class RequestPostImageGroup(val base64: String, val idGroup: String) :
    ModelRequest(RequestType.CHAT_GROUP_ALTER_PHOTO, RequestMethod.POST), RequestServices {

    override fun getUrl(): HttpUrl {
        return parseParamsFromUrl()
    }

    override fun getParams(): RequestBody? {
        return parseParams()
    }

    override fun parseParams(): RequestBody? {
        // MultipartBody.FORM sends both values as plain form-data parts, idGrupo first and then
        // base64, with no file names.
        return MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "idGrupo",
                idGroup
            )
            .addFormDataPart(
                "base64",
                base64
            )
            .build()
    }

    override fun parseParamsFromUrl(): HttpUrl {
        return BASE_URL.newBuilder().addPathSegments("Conversa/fotoGrupo").build()
    }

    companion object {

        /**
         * Returns null when the reply is null or has no imagem key; otherwise it returns that
         * key's value as a string.
         */
        fun responseRequest(response: JSONObject?): String? {
            return response?.let {
                if (it.has("imagem")) {
                    it.getString("imagem")
                } else {
                    null
                }
            }
        }

    }
}
