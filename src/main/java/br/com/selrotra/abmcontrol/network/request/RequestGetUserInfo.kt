/*
 * Describes a GET request for the user's info and turns its JSON reply into a ModelUser. getUrl
 * builds the address by appending Usuario to BASE_URL. getParams returns null directly, without
 * calling parseParams, so only the URL is sent.
 */
package br.com.selrotra.abmcontrol.network.request

import br.com.selrotra.abmcontrol.constant.RequestMethod
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.model.ModelUser
import br.com.selrotra.abmcontrol.network.service.RequestServices

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import okhttp3.HttpUrl
import okhttp3.RequestBody

import org.json.JSONObject

class RequestGetUserInfo : ModelRequest(RequestType.USER_INFO, RequestMethod.GET), RequestServices {

    override fun getUrl(): HttpUrl {
        return parseParamsFromUrl()
    }

    override fun parseParams(): RequestBody? {
        return null
    }

    override fun parseParamsFromUrl(): HttpUrl {
        return BASE_URL.newBuilder().addPathSegments("Usuario").build()
    }

    override fun getParams(): RequestBody? {
        return null
    }

    companion object {

        /**
         * Parses the whole reply object into one ModelUser, not an array under a nested key as the
         * list requests do.
         */
        fun responseRequest(response: JSONObject?): ModelUser {
            val type =
                object : TypeToken<ModelUser>() {}.type
            return Gson().fromJson(response.toString(), type)
        }

    }
}
