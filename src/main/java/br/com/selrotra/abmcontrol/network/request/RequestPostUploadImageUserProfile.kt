/*
 * Describes the POST that uploads a profile picture to Usuario/imagem. The image goes as base64
 * text in a multipart form, beside a fixed mime type, and responseRequest pulls the url field out
 * of the reply.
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

class RequestPostUploadImageUserProfile(
    val base64: String
) : ModelRequest(
    RequestType.USER_UPLOAD_IMAGE_PROFILE,
    RequestMethod.POST
), RequestServices {

    private val KEY_BASE64 = "base64"
    private val KEY_MIME_ARQUIVO = "mime_arquivo"

    override fun getUrl(): HttpUrl = parseParamsFromUrl()
    override fun getParams(): RequestBody = parseParams()

    /**
     * The mime part is always image/png, whatever the base64 text holds.
     */
    override fun parseParams(): RequestBody {

        return MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(KEY_BASE64, base64)
            .addFormDataPart(KEY_MIME_ARQUIVO, "image/png")
            .build()
    }

    override fun parseParamsFromUrl(): HttpUrl {
        return BASE_URL.newBuilder()
            .addPathSegments("Usuario/imagem")
            .build()
    }

    companion object {
        /**
         * Returns the url string when the reply has that key, and an empty string when the reply
         * is null or lacks it. The declared type is Any, though both branches give a String.
         */
        fun responseRequest(response: JSONObject?): Any =
            if (response != null && response.has("url")) response.getString("url") else ""
    }
}
