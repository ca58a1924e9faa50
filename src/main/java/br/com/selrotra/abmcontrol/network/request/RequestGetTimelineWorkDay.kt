/*
 * Loads a timeline of ModelWorkDay entries with a parameterless GET to Jornada/viagens. The parser
 * reads the array stored under the reply's list key, not the root object.
 */
package br.com.selrotra.abmcontrol.network.request

import br.com.selrotra.abmcontrol.constant.RequestMethod
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.model.ModelWorkDay
import br.com.selrotra.abmcontrol.network.service.RequestServices

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import okhttp3.HttpUrl
import okhttp3.RequestBody

import org.json.JSONObject

class RequestGetTimelineWorkDay
    : ModelRequest(RequestType.WORK_DAY_TIMELINE, RequestMethod.GET), RequestServices {

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
            .addPathSegments("Jornada/viagens")
            .build()

    override fun getParams(): RequestBody? = null

    override fun parseParams(): RequestBody? = null

    companion object{
        fun responseRequest(response: JSONObject?): List<ModelWorkDay> {
            // If list is absent or not an array, getJSONArray throws JSONException. The array is
            // re-serialized and parsed with a TypeToken so that the List keeps its ModelWorkDay
            // element type.
            return Gson().fromJson(response?.getJSONArray("list").toString(),object : TypeToken<List<ModelWorkDay>>() {}.type)

        }
    }
}
