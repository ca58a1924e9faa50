/*
 * Describes the POST that checks a user name and password against Jornada/autenticar, sending them
 * as a URL-encoded form with the fields usuario and senha. responseRequest in the companion reads
 * the JSON reply into a ModelDriver with Gson.
 */
package br.com.selrotra.abmcontrol.network.request

import br.com.selrotra.abmcontrol.constant.RequestMethod
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.model.ModelDriver
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.network.service.RequestServices

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.RequestBody

import org.json.JSONObject

class RequestPostTwoDriverWorkDay(

    private val usuario: String,
    private val senha: String

) : ModelRequest(
    RequestType.WORK_DAY_TWO_DRIVER,
    RequestMethod.POST
), RequestServices {

    override fun getParams(): RequestBody = parseParams()
    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParams(): RequestBody {
        // add form-encodes the values, so a % sequence or + in the password arrives as typed.
        return FormBody.Builder()
            .add(
                "usuario", usuario
            )
            .add(
                "senha", senha
            )
            .build()
    }

    /**
     * addPathSegments splits at the slash and escapes each segment, adding Jornada and then
     * autenticar to BASE_URL's path.
     */
    override fun parseParamsFromUrl(): HttpUrl {
        return BASE_URL.newBuilder()
            .addPathSegments(
                "Jornada/autenticar"
            ).build()
    }

    companion object {
        /**
         * Converts the JSON object back to text for Gson; the anonymous TypeToken subclass passes
         * the ModelDriver type to fromJson.
         */
        fun responseRequest(response: JSONObject?): ModelDriver {
            val type = object : TypeToken<ModelDriver?>() {}.type
            return Gson().fromJson(
                response.toString(),
                type
            )
        }
    }
}
