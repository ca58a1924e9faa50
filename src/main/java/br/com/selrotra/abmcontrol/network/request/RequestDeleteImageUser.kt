/*
 * Builds a DELETE request to Usuario/imagem with no query parameters and no body, since getParams
 * goes through parseParams, which returns null. The companion's responseRequest does not read the
 * reply and returns true, typed as Any.
 */
package br.com.selrotra.abmcontrol.network.request

import br.com.selrotra.abmcontrol.constant.RequestMethod
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.network.service.RequestServices
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * Classe responsavel pelo DELETE da image do usuario
 */
class RequestDeleteImageUser : ModelRequest(RequestType.USER_DELETE_IMAGE_PROFILE, RequestMethod.DELETE), RequestServices {

    override fun getUrl(): HttpUrl {
        return parseParamsFromUrl()
    }

    override fun getParams(): RequestBody? {
        return parseParams()
    }

    override fun parseParamsFromUrl(): HttpUrl {
        val url = BASE_URL.newBuilder()
        // addPathSegments splits on '/', so this appends the two segments Usuario and imagem after
        // BASE_URL's path.
        url.addPathSegments("Usuario/imagem")
        return url.build()
    }

    override fun parseParams(): RequestBody? {
        return null
    }

    companion object {
        fun responseRequest(response: JSONObject?): Any {
            return true
        }
    }

}
