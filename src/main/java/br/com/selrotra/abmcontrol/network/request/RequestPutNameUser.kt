/*
 * Describes the PUT to Usuario that changes a user's name, sent as the single form field nome. Its
 * reply is only logged.
 */
package br.com.selrotra.abmcontrol.network.request

import android.util.Log

import br.com.selrotra.abmcontrol.constant.RequestMethod
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.network.service.RequestServices

import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.RequestBody

import org.json.JSONObject

class RequestPutNameUser(
    val newName: String
) : ModelRequest(RequestType.USER_ALTER_NAME, RequestMethod.PUT), RequestServices {

    private val KEY_NAME = "nome"

    override fun getUrl(): HttpUrl = parseParamsFromUrl()
    override fun getParams(): RequestBody = parseParams()

    override fun parseParams(): RequestBody {

        // add escapes the name, so characters such as & or + reach the server as typed.
        return FormBody.Builder()
            .add(KEY_NAME, newName)
            .build()
    }

    override fun parseParamsFromUrl(): HttpUrl {
        return BASE_URL.newBuilder()
            .addPathSegments("Usuario")
            .build()
    }

    companion object {
        /**
         * Writes the raw reply at error level and returns true whatever it holds, null included.
         */
        fun responseRequest(response: JSONObject?): Any {
            Log.e("TALMIR", "Alter Name: $response")

            return true
        }
    }

}
