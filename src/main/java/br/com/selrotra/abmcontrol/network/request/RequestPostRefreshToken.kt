/*
 * Builds the POST request that exchanges a refresh token for a new token. getUrl and getParams
 * delegate to parseParamsFromUrl and parseParams: the first adds the "Token" path to BASE_URL, and
 * the second puts four fields in a form body. The companion's responseRequest reads the reply JSON
 * into a ModelToken with Gson.
 */
package br.com.selrotra.abmcontrol.network.request

import br.com.selrotra.abmcontrol.constant.RequestMethod
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.model.ModelToken
import br.com.selrotra.abmcontrol.network.service.RequestServices
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

class RequestPostRefreshToken(val refreshToken: String) : ModelRequest(
    RequestType.AUTHENTICATION_REFRESH_TOKEN,
    RequestMethod.POST
), RequestServices {

    private val KEY_CLIENT_ID = "client_id"
    private val KEY_CLIENT_SECRET = "client_secret"
    private val KEY_REFRESH_TOKEN = "refresh_token"
    private val KEY_GRANT_TYPE = "grant_type"

    override fun getUrl(): HttpUrl {
        return this.parseParamsFromUrl()
    }

    override fun getParams(): RequestBody {
        return this.parseParams()
    }

    override fun parseParams(): RequestBody {
        // addEncoded sends each value exactly as given, with no percent-encoding, so the refresh
        // token must already be form-safe. The grant_type value is the same text as the
        // KEY_REFRESH_TOKEN key.
        return FormBody.Builder()
            .addEncoded(KEY_CLIENT_ID, "YOUR_CLIENT_ID")
            .addEncoded(KEY_CLIENT_SECRET, "YOUR_CLIENT_SECRET")
            .addEncoded(KEY_REFRESH_TOKEN, this.refreshToken)
            .addEncoded(KEY_GRANT_TYPE, "refresh_token")
            .build()
    }

    override fun parseParamsFromUrl(): HttpUrl {
        return this.BASE_URL
            .newBuilder()
            .addPathSegments("Token")
            .build()
    }

    companion object {
        /**
         * A null response is turned into the text "null" by toString before Gson parses it, and
         * the result is typed only as Any.
         */
        fun responseRequest(response: JSONObject?): Any {
            return Gson().fromJson(response.toString(), object : TypeToken<ModelToken?>() {}.type)
        }
    }
}
