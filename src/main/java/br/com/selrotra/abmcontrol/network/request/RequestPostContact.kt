/*
 * Posts a new contact, given as a hash string, and parses the reply into a list of ModelContact.
 * getParams and getUrl delegate to parseParams and parseParamsFromUrl, which build a form with one
 * hash field and the Contato address under BASE_URL. The companion parser logs the raw reply
 * before reading it.
 */
package br.com.selrotra.abmcontrol.network.request

import android.util.Log

import br.com.selrotra.abmcontrol.constant.RequestMethod
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.model.ModelContact
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.network.service.RequestServices

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

class RequestPostContact(private val hashContact: String) : ModelRequest(RequestType.CONTACT_NEW, RequestMethod.POST), RequestServices {

    override fun getUrl(): HttpUrl {
        return parseParamsFromUrl()
    }

    override fun parseParams(): RequestBody? {
        // addEncoded treats hashContact as already form-encoded text rather than raw text.
        return FormBody.Builder()
            .addEncoded("hash", hashContact)
            .build()
    }

    override fun parseParamsFromUrl(): HttpUrl {
        return BASE_URL.newBuilder().addPathSegments("Contato").build()
    }

    override fun getParams(): RequestBody? {
        return parseParams()
    }

    companion object {

        @Throws(JSONException::class)
        fun responseRequest(response: JSONObject?): List<ModelContact> {
            Log.e("HUSS", "INSERT CONTACT: $response")
            val jsonString = response?.getJSONArray("list").toString()
            val listType =
                object : TypeToken<List<ModelContact>>() {}.type
            return Gson().fromJson(jsonString, listType)
        }

    }
}
