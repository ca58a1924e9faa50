/*
 * Sends a request through ExecutionerRequest once a connection is confirmed, attaching the stored
 * access token unless the type is a token-issuing one. A response tagged "invalid_token" triggers
 * a refresh with the stored refresh token, which is saved before init reruns the original request.
 * A refresh rejected with "invalid_grant" is reported to the caller and followed by a delayed
 * logout. Other refresh failures rerun the request a limited number of times before logging out.
 * Logging out clears tokens, restarts at SplashActivity and cancels queued requests.
 */
package br.com.selrotra.abmcontrol.network.service

import android.content.Context
import android.content.Intent
import android.util.Log
import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.extension.applicationQueueRequest
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.model.ModelResponseRequest
import br.com.selrotra.abmcontrol.model.ModelToken
import br.com.selrotra.abmcontrol.network.ExecutionerRequest
import br.com.selrotra.abmcontrol.network.request.RequestPostRefreshToken
import br.com.selrotra.abmcontrol.storage.TokenStorage
import br.com.selrotra.abmcontrol.ui.activity.autenticacao.SplashActivity
import java.util.Timer
import java.util.TimerTask

class ServiceExecutionerRequest(private val context: Context) {

    /**
     * Without a connection the delegate gets a failed response tagged "semConexao" and nothing is
     * sent.
     */
    fun init(modelRequest: ModelRequest, quantityRequestActionPending: ((value: Int) -> Unit)? = null, delegate: (modelResponse: ModelResponseRequest, type: RequestType) -> Unit) {
        if (ServiceInternetConnection(context).isConnected()) {
            // Token-issuing requests go out with a null token, so obtaining a token never needs
            // one.
            if (isRequestNoToken(modelRequest.type)) {
                execute(null, modelRequest, quantityRequestActionPending, delegate)
            } else {
                validationTokenRequest(modelRequest, quantityRequestActionPending, delegate)
            }
        } else {
            delegate(ModelResponseRequest(status = false, data = null, msg = context.getString(R.string.semConexao), tag = "semConexao", total = null), modelRequest.type)
        }
    }

    private fun validationTokenRequest(modelRequest: ModelRequest, quantityRequestActionPending: ((value: Int) -> Unit)?, delegate: (modelResponse: ModelResponseRequest, type: RequestType) -> Unit) {
        // A missing access token logs the user out without calling delegate.
        TokenStorage(context).getAccessToken()?.let { token ->
            execute(token, modelRequest, quantityRequestActionPending) { modelResponseRequest, _ ->
                Log.e("ROQUE", "verifyTokenRequest -> ***")
                // On "invalid_token" the caller's delegate is held back; after a successful
                // refresh, init reruns the whole request with the new token.
                if (modelResponseRequest.tag == "invalid_token") {
                    this.updateToken(delegate) {
                        this.init(modelRequest, quantityRequestActionPending, delegate)
                    }
                } else {
                    delegate(modelResponseRequest, modelRequest.type)
                }
            }
        } ?: run {
            logoof()
            Log.e("Roque", "Deslogar1")
        }
    }

    /**
     * A missing refresh token logs out; otherwise delegate hears only an "invalid_grant" outcome,
     * carrying the refresh request's type rather than the original one.
     */
    private fun updateToken(delegate: (modelResponse: ModelResponseRequest, type: RequestType) -> Unit, callback: () -> Unit) {
        TokenStorage(context).getRefreshToken()?.let { refreshToken ->
            executeRefreshTokenRequest(RequestPostRefreshToken(refreshToken), callback) { response, type ->
                if (response.tag == "invalid_grant") {
                    delegate(response, type)
                }
            }
        } ?: run {
            logoof()
            Log.e("Roque", "Deslogar2")
        }
    }

    private fun executeRefreshTokenRequest(requestPostRefreshToken: RequestPostRefreshToken, callback: () -> Unit, delegate: (modelResponse: ModelResponseRequest, type: RequestType) -> Unit) {
        execute(null, requestPostRefreshToken) { modelResponseRequest, requestType ->
            if (modelResponseRequest.status) {
                // The parsed token replaces the stored one before callback reruns the request, so
                // validationTokenRequest reads the new access token.
                val token = RequestPostRefreshToken.responseRequest(modelResponseRequest.data) as ModelToken
                TokenStorage(context).saveToken(token)
                callback()
            } else if (modelResponseRequest.tag == "invalid_grant") {
                // Daemon timer, so the pending logout does not keep the process alive.
                val timer = Timer("schedule", true)
                delegate(modelResponseRequest, requestType)

                // Log out after a short delay so the delegate can react first
                timer.schedule(object : TimerTask() {
                    override fun run(): Unit {
                        logoof()
                    }
                }, 3000)
                Log.e("Roque", "Deslogar3")
            } else {
                // Other refresh failures rerun the original request; with attempts counted from 0,
                // three reruns are allowed and the fourth such failure logs out.
                if (token_attempt < 3) {
                    token_attempt += 1
                    callback()
                } else {
                    logoof()
                    Log.e("Roque", "Deslogar4")
                }
            }
        }
    }

    /**
     * Per-instance counter that is only ever increased, so every request run through the same
     * instance shares these retries.
     */
    private var token_attempt: Int = 0


    private fun logoof() {
        TokenStorage(context).deleteToken()

        val intent = Intent(context, SplashActivity::class.java)
        // CLEAR_TASK with NEW_TASK replaces the back stack with SplashActivity and lets a
        // non-Activity context start it.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        // Stops queued requests from finishing after the session is gone.
        applicationQueueRequest?.cancelRequests()
    }

    private fun execute(token: String?, modelRequest: ModelRequest, quantityRequestActionPending: ((value: Int) -> Unit)? = null, delegate: (modelResponse: ModelResponseRequest, type: RequestType) -> Unit) {
        Log.e("ROQUE", "Token: " + if (token != null) "***" else "null")
        try {
            ExecutionerRequest(context, modelRequest, token, quantityRequestActionPending) { modelResponse, _ ->
                delegate(modelResponse, modelRequest.type)
            }.execute()
        } catch (e: Exception) {
            // Any exception while building or starting the request becomes a failed
            // "erroDesconhecido" response instead of propagating.
            delegate(ModelResponseRequest(status = false, data = null, msg = "Erro desconhecido", tag = "erroDesconhecido", total = null), modelRequest.type)
        }
    }

    companion object {
        /**
         * The two token-issuing types, sent without a token.
         */
        fun isRequestNoToken(requestType: RequestType): Boolean {
            return requestType == RequestType.AUTHENTICATION_REFRESH_TOKEN || requestType == RequestType.AUTHENTICATION_GENERATE_TOKEN
        }
    }
}
