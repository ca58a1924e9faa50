/*
 * Requests an authentication token with a POST to the Token path. Its form-encoded body carries
 * client credentials, a grant_type of password, and the user's username and password. getParams
 * calls parseParams, which builds a new FormBody from the constructor values on each call. The
 * companion maps the whole reply object onto ModelToken through Gson.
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

class RequestGenerateToken(
    val username: String,
    val password: String
) : ModelRequest(RequestType.AUTHENTICATION_GENERATE_TOKEN, RequestMethod.POST), RequestServices {

    /**
     * These are the form field names that parseParams uses, paired with the values added there.
     */
    private val KEY_CLIENT_ID = "client_id"
    private val KEY_CLIENT_SECRET = "client_secret"
    private val KEY_GRANT_TYPE = "grant_type"

    private val USERNAME = "username"
    private val PASSWORD = "password"

    override fun getUrl(): HttpUrl {
        return parseParamsFromUrl()
    }

    override fun getParams(): RequestBody?  {
        return parseParams()
    }

    override fun parseParams(): RequestBody? {
        val formBuilder: FormBody.Builder = FormBody.Builder().apply {
            add(KEY_CLIENT_ID, "YOUR_CLIENT_ID")
            add(KEY_CLIENT_SECRET, "YOUR_CLIENT_SECRET")
            add(KEY_GRANT_TYPE, "password")
            add(USERNAME, username)
            add(PASSWORD, password)
        }
        return formBuilder.build()
    }

    override fun parseParamsFromUrl(): HttpUrl {
        val url = BASE_URL.newBuilder()
        url.addPathSegments("Token")
        return url.build()
    }

    companion object {
        fun responseRequest(response: JSONObject?): Any? {
            // The whole JSON object, not a nested list, is read as a ModelToken; the result is
            // typed Any?, so callers must cast it.
            return Gson().fromJson(response.toString(), object : TypeToken<ModelToken>() {}.type)
        }
    }

}
