/*
 * Base for request descriptions: each subclass supplies its URL and optional body, while type and
 * method are fixed at construction.
 */
package br.com.selrotra.abmcontrol.model

import br.com.selrotra.abmcontrol.constant.RequestMethod
import br.com.selrotra.abmcontrol.constant.RequestType
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.RequestBody

abstract class ModelRequest(
    val type: RequestType,
    val method: RequestMethod
) {
    /**
     * Uses the abm.server system property when it is set, parsed by toHttpUrl, which throws
     * IllegalArgumentException on a malformed value; otherwise builds an https URL with an empty
     * path.
     */
    protected val BASE_URL = System.getProperty("abm.server")?.toHttpUrl() ?: HttpUrl.Builder().scheme("https").host("api.chat-service.example").addPathSegments("").build()
    protected val BASE_URL_DDI = HttpUrl.Builder().scheme("https").host("mobile.tracker-service.example").addPathSegments("api").build()
    abstract fun getUrl(): HttpUrl
    abstract fun getParams(): RequestBody?
}
