/*
 * Collects a username and password, requires both to be non-blank, and asks for a token through
 * the shared applicationQueueRequest. The response listener is registered in onCreate, so it is
 * already in place before the login button can enqueue anything. A successful token response is
 * parsed into a ModelToken, saved with TokenStorage and followed by a jump to HomeActivity in a
 * fresh task. A failed response shows an error alert. Text watchers keep the required-field error
 * on each input in sync while the user types, and onPause cancels pending requests.
 */
package br.com.selrotra.abmcontrol.ui.activity.autenticacao

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.constant.AlertType
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.extension.applicationQueueRequest
import br.com.selrotra.abmcontrol.model.ModelLogin
import br.com.selrotra.abmcontrol.model.ModelToken
import br.com.selrotra.abmcontrol.network.request.RequestGenerateToken
import br.com.selrotra.abmcontrol.storage.TokenStorage
import br.com.selrotra.abmcontrol.storage.UserLoginStorage
import br.com.selrotra.abmcontrol.ui.activity.home.HomeActivity
import br.com.selrotra.abmcontrol.ui.alert.AlertManager
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        setupEnter()
        setupQueueRequest()

        validationChangeErrorUsername()
        validationChangeErrorPassword()
    }

    private fun setupEnter() {
        findViewById<Button>(R.id.loginButton).setOnClickListener {
            verifyParams()
        }
    }

    private fun validationChangeErrorUsername() {
        findViewById<TextInputEditText>(R.id.usernameLogin).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // An empty field shows the required-field error and any non-empty text clears it,
                // so the error reappears as soon as the field is erased.
                if (s!!.isNotEmpty()) {
                    findViewById<TextInputLayout>(R.id.usernameLoginLayout).error = null
                } else {
                    findViewById<TextInputLayout>(R.id.usernameLoginLayout).error = getString(R.string.alertCampoObrigatorio)
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
    }

    private fun validationChangeErrorPassword() {
        findViewById<TextInputEditText>(R.id.passwordLogin).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s!!.isNotEmpty()) {
                    findViewById<TextInputLayout>(R.id.passwordLoginLayout).error = null
                } else {
                    findViewById<TextInputLayout>(R.id.passwordLoginLayout).error = getString(R.string.alertCampoObrigatorio)
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
    }

    private fun verifyParams() {
        val username: String = findViewById<TextInputEditText>(R.id.usernameLogin).text.toString()
        val password: String = findViewById<TextInputEditText>(R.id.passwordLogin).text.toString()

        var hasError = false

        // Password is checked before username, so when both are blank the username field's
        // requestFocus runs last and focus ends on the username.
        if (findViewById<TextInputEditText>(R.id.passwordLogin).text.isNullOrBlank()) {
            findViewById<TextInputLayout>(R.id.passwordLoginLayout).error = getString(R.string.alertCampoObrigatorio)
            findViewById<TextInputLayout>(R.id.passwordLoginLayout).requestFocus()
            hasError = true
        }
        if (findViewById<TextInputEditText>(R.id.usernameLogin).text.isNullOrBlank()) {
            findViewById<TextInputLayout>(R.id.usernameLoginLayout).error = getString(R.string.alertCampoObrigatorio)
            findViewById<TextInputLayout>(R.id.usernameLoginLayout).requestFocus()
            hasError = true
        }

        // Both checks run before this point, so one submit can mark both fields at once before the
        // single alert is shown.
        if (hasError) {
            AlertManager(this).showAlert(AlertType.ERROR, getString(R.string.aviso), getString(R.string.mensagemPreenchaFormulario))
            return
        }

        Log.e("DEVTAG", "username $username")

        // The loading indicator is shown before the token request is queued; only the queue
        // object's own code can hide it.
        applicationQueueRequest?.showLoading(this)
        applicationQueueRequest?.addRequestQueue(
            RequestGenerateToken(
                username,
                password
            )
        )

        // Credentials are saved right after the request is queued, before any response arrives, so
        // they are stored even when token generation fails.
        UserLoginStorage(this).saveUserLogin(
            ModelLogin(
                username,
                password
            )
        )
    }

    private fun goHomeScreen() {
        // CLEAR_TASK together with NEW_TASK starts HomeActivity as the root of a new task. Back
        // from Home therefore cannot return here, and finish() closes this screen as well.
        val intent = Intent(this, HomeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    private fun setupQueueRequest() {
        // Only AUTHENTICATION_GENERATE_TOKEN is acted on. Results of any other request type are
        // ignored in both the success and failure branches.
        applicationQueueRequest?.setOnResponseListener { result, requestType ->
            if (result.status) {
                when (requestType) {
                    RequestType.AUTHENTICATION_GENERATE_TOKEN -> {
                        // The parsed response is cast straight to ModelToken, so responseRequest
                        // has to return that type for this request.
                        val model: ModelToken = RequestGenerateToken.responseRequest(result.data) as ModelToken

                        TokenStorage(this).saveToken(model)

                        goHomeScreen()
                    }
                    else -> {
                    }
                }
            } else {
                Log.e("DEVTAG", "Falha ao gerar Token " + result.data)
                when (requestType) {
                    RequestType.AUTHENTICATION_GENERATE_TOKEN -> {
                        // The server message is used when present; if result.msg is null, the
                        // generic error string is shown instead.
                        AlertManager(this).showAlert(AlertType.ERROR, null, result.msg ?: resources.getString(R.string.algoErradoAconteceu))
                    }
                    else -> {
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // Pending requests, including an unanswered token request, are cancelled when the screen
        // is paused.
        applicationQueueRequest?.cancelRequests()
    }
}
