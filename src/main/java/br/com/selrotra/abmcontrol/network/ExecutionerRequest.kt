/*
 * Sends one HTTP request through OkHttp and turns the reply into a ModelResponseRequest passed to
 * the delegate, first replaying requests stored in RequestPendingStorage. execute checks
 * connectivity and, if stored requests exist and the type needs a token, sends the oldest stored
 * one through executeRequestStorage. On each success or failure that method calls execute again,
 * so the stored items drain one by one before the instance's own request is sent by
 * executeRequest. verifyResponse maps status codes and JSON bodies to status, msg and tag. OkHttp
 * runs the callbacks on its own threads, so the delegate is called off the calling thread.
 */
package br.com.selrotra.abmcontrol.network

import android.content.Context
import android.util.Log

import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.model.ModelResponseRequest
import br.com.selrotra.abmcontrol.network.service.ServiceExecutionerRequest
import br.com.selrotra.abmcontrol.network.service.ServiceInternetConnection
import br.com.selrotra.abmcontrol.storage.RequestPendingStorage
import br.com.selrotra.abmcontrol.storage.TripInProgressAnttStorage

import com.google.gson.Gson

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The delegate's second argument is false only when no connection was found and nothing was sent.
 * The optional counter callback gets the number of stored requests still waiting.
 */
class ExecutionerRequest(

        private val context: Context,
        private val modelRequest: ModelRequest,
        private var token: String?,
        private val quantityRequestActionPending: ((Int) -> Unit)? = null,
        private val delegate: (ModelResponseRequest, executedApi: Boolean) -> Unit
){

    /**
     * One client per instance, reused for the pending replays and the instance's own request.
     */
    private val client: OkHttpClient = getClient()
    private val requestPending = RequestPendingStorage(context)

    /**
     * attempt counts failed tries of the current first stored request. It goes back to 0 after a
     * stored request succeeds, because that path calls execute() with no argument.
     */
    fun execute(attempt: Int = 0){

        val serviceInternetConnection = ServiceInternetConnection(context)
        if (serviceInternetConnection.isConnected()){

            // Types listed by isRequestNoToken skip the stored queue and go out at once.
            if (requestPending.hasRequestPending() && !ServiceExecutionerRequest.isRequestNoToken(modelRequest.type)){
                executeRequestStorage(attempt)
            }
            else{
                executeRequest()
            }

        }
        else{
            val modelResponse = ModelResponseRequest(
                    status = false,
                    data = null,
                    msg = context.getString(R.string.semConexao),
                    tag = "semConexao",
                    total = null
            )
            delegate.invoke(modelResponse, false)
        }
    }

    /**
     * Only executeRequest sets this, so cancelRequest can cancel the instance's own request but
     * not a stored request being replayed.
     */
    private var call: Call? = null

    /**
     * The delegate gets a failure with executedApi true. It is called only if a call was started,
     * and a second time if the cancelled call's response had already arrived.
     */
    fun cancelRequest(){

        try {

            if (call != null) {

                call?.cancel()

                val modelResponse = ModelResponseRequest(
                        status = false,
                        data = null,
                        msg = "Mensagem Cancelada",
                        tag = "erroDesconhecido",
                        total = null
                )
                delegate.invoke(modelResponse, true)
            }
        }
        catch (e: Exception){}
    }

    /**
     * Example: three stored items, the first failing on every try: attempts 0, 1 and 2 each retry
     * it, then at 3 the own request is sent and all three stay stored.
     */
    private fun executeRequestStorage(quantCallInternal: Int){

        Log.e("PENDING_LOG", "EXECUTANDO REQUISIÇÃO PENDENTE DE AÇÃO")
        val modelRequestPending = requestPending.getFirstItem()

        // With no pending item left, or after three failed tries of the first one (which stays
        // stored for the next request), this instance's own request is sent.
        if (modelRequestPending == null || quantCallInternal >= 3){
            executeRequest()
            return
        }

        val request = mountRequest(modelRequestPending)

        try {

            // Reports the count left after this one; with 3 stored it reports 2.
            quantityRequestActionPending?.invoke(requestPending.quantityRequestPending() - 1)

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Goes back through execute so that connectivity is checked again before the
                    // retry.
                    execute(quantCallInternal + 1)
                }

                override fun onResponse(call: Call, response: Response) {

                    val codeResponse = response.code
                    // The body can only be read once
                    val responseBody = response.body?.string()

                    // Only a removed item lets the loop reach the next stored item; the recursive
                    // execute() restarts the count at 0.
                    if (response.isSuccessful && codeResponse == 200){
                        requestPending.removeFirstItem()
                        execute()
                    }
                    else if (codeResponse == 401){
                        // On 401 the stored item is neither removed nor retried; the own request
                        // is sent with the same token.
                        executeRequest()
                    }
                    else{

                        // A null body gives null here, and so does a body that is not JSON (an HTML
                        // error page).
                        val res = runCatching { Gson().fromJson(
                                responseBody,
                                ModelResponseRequest::class.java
                        ) }.getOrNull()
                        if (res != null) {

                            // This tag ends the trip in progress and empties the whole stored
                            // list, so the following execute finds nothing pending and sends the
                            // own request.
                            if (res.tag == "finalizada"){
                                val storage = TripInProgressAnttStorage(context)
                                storage.deleteTripInProgress()
                                val requestPendingStorage = RequestPendingStorage(context)
                                requestPendingStorage.saveListRequest(mutableListOf())
                            }
                            execute(quantCallInternal + 1)
                        }
                        else {
                            execute(quantCallInternal + 1)
                        }

                    }

                }

            })
        }
        catch (e: Exception){
            // Here the delegate is told of the error and the loop still goes on, so the delegate
            // can be called more than once for one instance.
            sendMessageDefaulError(e)
            execute(quantCallInternal + 1)
        }

    }

    private fun executeRequest(){

        // With no argument it builds the instance's own modelRequest.
        val request = mountRequest()
        Log.e("REQUEST_LOG", "executeRequest REQUEST: ${request.url}")

        try {
            call = client.newCall(request)
            call?.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // A call cancelled by cancelRequest has already been reported there.
                    if (!call.isCanceled()) sendMessageDefaulError(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    verifyResponse(response)
                }
            })
        }
        catch (e: Exception){
            sendMessageDefaulError(e)
        }
    }

    /**
     * The exception message can be null, so msg can be null here.
     */
    private fun sendMessageDefaulError(exception: Exception){

        val modelResponse = ModelResponseRequest(
                status = false,
                data = null,
                msg = exception.message,
                tag = "erroDesconhecido",
                total = null
        )
        delegate.invoke(modelResponse, true)
    }

    /**
     * Every path calls the delegate once with executedApi true. Any JSON error in the branches
     * below becomes tag "converter_error" with status false.
     */
    private fun verifyResponse(response: Response){

        val responseBody = response.body?.string()

        var status = false
        var msg: String? = null
        var tag: String? = null
        var data: JSONObject? = null

        // status is true only when the code is 200 and getResponseJson returns without throwing.
        if (response.code == 200){

            try {
                data = getResponseJson(responseBody)
                status = true
            }
            catch (e: Exception){
                tag = "converter_error"
            }

        } else {

            try {

                // For 401, the tag is the body's "error" field, or null when there is no such
                // field or no body.
                when (response.code) {

                    401 -> {
                        tag = responseBody?.let {
                            val jsonObject = JSONObject(it)
                            if (jsonObject.has("error")) {
                                jsonObject.getString("error")
                            } else {
                                null
                            }
                        }
                    }

                    // For 400, msg comes from "msg". The tag comes from "error", and a "tag" field
                    // overrides it. With tag "invalid_grant", msg is replaced by the localized
                    // new-login message.
                    400 -> {
                        msg = if (responseBody != null) { // Trata erro 400
                            val jsonObject = JSONObject(responseBody)
                            if (jsonObject.has("msg")) {
                                jsonObject.getString("msg")
                            } else {
                                null
                            }
                        }else{
                            null
                        }

                        if (responseBody != null) { // Trata erro que deve deslogar o usuário ou não
                            val jsonObject = JSONObject(responseBody)
                            if (jsonObject.has("error")) {
                                tag = jsonObject.getString("error")
                            }
                            if (jsonObject.has("tag")) {
                                tag = jsonObject.getString("tag")
                            }
                            if (tag == "invalid_grant"){
                                msg = context.getString(R.string.mensagemNovoLogin)
                            }
                        }else{
                            tag = null
                        }
                    }

                    else -> {
                        // Other codes get a localized tag, with msg from the body's "msg" if
                        // present.
                        tag = context.getString(R.string.algoErradoAconteceu)
                        if (responseBody != null) {
                            val jsonObject = JSONObject(responseBody)
                            if (jsonObject.has("msg")) {
                                msg = jsonObject.getString("msg")
                            }
                        }
                    }

                }
            }
            catch (e: Exception){
                tag = "converter_error"
            }
        }

        val modelResponse = ModelResponseRequest(
                status = status,
                data = data,
                msg = msg,
                tag = tag,
                total = null
        )
        delegate.invoke(modelResponse, true)
    }

    /**
     * Example: {"data":[1,2]} gives {"list":[1,2]}; {"data":{"a":1}} gives {"a":1}. A body with
     * "acess_token" is returned whole. In every other case, such as "data" holding a plain value,
     * the whole body is parsed again.
     */
    private fun getResponseJson(responseBody: String?): JSONObject{

        if (responseBody != null && responseBody.isNotEmpty()) {

            val jsonObject = JSONObject(responseBody)
            if (jsonObject.has("data")) {

                // Re-tokenizing the string of the value tells an object apart from an array.
                val responseJson = jsonObject["data"].toString()
                val builtObject = JSONTokener(responseJson).nextValue()

                if (builtObject is JSONObject) {
                    return builtObject
                } else if (builtObject is JSONArray) {
                    return JSONObject().put("list", builtObject)
                }

            }
            if (jsonObject.has("acess_token")) {
                return jsonObject
            }
        }

        return JSONObject(responseBody)
    }

    /**
     * Stored requests are sent with this instance's current token, not one saved with them.
     */
    private fun mountRequest(modelRequestParams: ModelRequest? = null): Request{

        val requestParams = modelRequestParams ?: modelRequest

        val url = requestParams.getUrl()
        val requestMethod = requestParams.method
        val body = requestParams.getParams()

        val builderRequest = Request.Builder()
        builderRequest.url(url)
        builderRequest.method(requestMethod.toString(), body)

        builderRequest.addHeader("Connection", "close")

        builderRequest.addHeader("Accept-Language", Locale.getDefault().language)

        // The two upload types get no form-urlencoded Content-Type header.
        if (!isRequestUploadDocument(requestParams.type)) {
            builderRequest.addHeader("Content-Type", "application/x-www-form-urlencoded")
        }
        if (token != null) {
            builderRequest.addHeader("Authorization", "Bearer ${token}")
        }

        return builderRequest.build()
    }

    private fun getClient(): OkHttpClient{

        // Headers only, so no request or response bodies are logged.
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
        // HEADERS level logs no bodies (tokens, passwords, user data); the bearer token is masked
        // in logged headers.
        loggingInterceptor.redactHeader("Authorization")
        val httpClientBuilder = OkHttpClient.Builder()
        httpClientBuilder.addInterceptor(loggingInterceptor)
        // The 60-second limits apply to each of connect, read and write on their own.
        httpClientBuilder.retryOnConnectionFailure(true)
        httpClientBuilder.connectTimeout(60, TimeUnit.SECONDS)
        httpClientBuilder.readTimeout(60, TimeUnit.SECONDS)
        httpClientBuilder.writeTimeout(60, TimeUnit.SECONDS)

        return httpClientBuilder.build()
    }

    private fun isRequestUploadDocument(requestType: RequestType): Boolean {
        return requestType == RequestType.USER_UPLOAD_IMAGE_PROFILE || requestType == RequestType.CHAT_SEND_MESSAGE
    }

    private fun isNoShowAlertNoConnection(): Boolean {
        return false
    }
}
