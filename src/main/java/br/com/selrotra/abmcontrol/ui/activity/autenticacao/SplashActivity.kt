/*
 * Splash screen that loads the signed-in user's data through the app-wide request queue and then
 * picks the next screen. onCreate records how many queued requests were already pending, registers
 * one response listener, and then either queues the startup requests or waits a second. Each
 * successful response is written to its storage. The user-info success, or most failures, calls
 * goNextScreen, which opens profile, home or login. A pending-count listener updates a progress
 * label only while the activity is resumed.
 */
package br.com.selrotra.abmcontrol.ui.activity.autenticacao

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.extension.applicationQueueRequest
import br.com.selrotra.abmcontrol.extension.setFullScreenLayout
import br.com.selrotra.abmcontrol.model.ModelANTT
import br.com.selrotra.abmcontrol.model.ModelChatMain
import br.com.selrotra.abmcontrol.model.ModelWorkDay
import br.com.selrotra.abmcontrol.network.request.RequestGetContact
import br.com.selrotra.abmcontrol.network.request.RequestGetContactHash
import br.com.selrotra.abmcontrol.network.request.RequestGetTripInProgress
import br.com.selrotra.abmcontrol.network.request.RequestGetTripInProgressWorkDay
import br.com.selrotra.abmcontrol.network.request.RequestGetUserInfo
import br.com.selrotra.abmcontrol.storage.ContactStorage
import br.com.selrotra.abmcontrol.storage.DriverWorkDayStorage
import br.com.selrotra.abmcontrol.storage.RequestPendingStorage
import br.com.selrotra.abmcontrol.storage.TokenStorage
import br.com.selrotra.abmcontrol.storage.TripInProgressAnttStorage
import br.com.selrotra.abmcontrol.storage.TripInProgressWorkDayStorage
import br.com.selrotra.abmcontrol.storage.UserStorage
import br.com.selrotra.abmcontrol.ui.activity.home.HomeActivity
import br.com.selrotra.abmcontrol.ui.activity.profile.UserProfileActivity
import com.google.firebase.FirebaseApp
import com.google.gson.Gson

class SplashActivity : AppCompatActivity() {
    init {
        // The listener only reads the view when it fires. onResume registers it again, and onPause
        // clears it.
        setupLabelActionPending()
    }

    private var modelChatMain: ModelChatMain? = null
    private var quantityInitialRequestPending = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // This is read before any new request is queued, so the label counts progress against the
        // backlog present at launch. For example, with 5 pending at launch and a callback
        // reporting 2, the label gets $1 = 3 and $2 = 5.
        quantityInitialRequestPending = RequestPendingStorage(applicationContext).quantityRequestPending()
        setupQueueRequest()
        handleIntent()

        setFullScreenLayout()
        FirebaseApp.initializeApp(this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes handleIntent read the new URI instead of the launch one. The startup
        // requests are then queued again.
        setIntent(intent)
        handleIntent()
    }

    private fun handleIntent() {
        intent?.data?.let {
            // Only the last segment is used as the contact hash. A URI without path segments falls
            // through to the null case.
            val hash = it.lastPathSegment
            if (hash != null) {
                setupHomeScreen(hash)
                return
            }
        }
        setupHomeScreen(null)
    }

    private fun setupLabelActionPending() {
        applicationQueueRequest?.setOnQuantityRequestPending {
            Log.e("HUSS", "QUANTIDADE PENDENTE: $it")
            findViewById<TextView>(R.id.splashMessageActionsPending).text =
                getString(R.string.enviandoAcoesPendentes)
                    .replace("\$1", (quantityInitialRequestPending - it).toString())
                    .replace("\$2", quantityInitialRequestPending.toString())
        }
    }

    private fun setupHomeScreen(hash: String?) {
        // Authenticated users wait for the queued responses, and navigation is driven by the
        // listener. Others go to login after a fixed 1000 ms delay.
        if (TokenStorage(this).isAuthenticatedUser()) {
            // The hash lookup is queued first, so its result can set modelChatMain before
            // USER_INFO triggers navigation.
            hash?.let { applicationQueueRequest?.addRequestQueue(RequestGetContactHash(it)) }
            applicationQueueRequest?.addRequestQueue(RequestGetContact())
            applicationQueueRequest?.addRequestQueue(RequestGetTripInProgress())
            applicationQueueRequest?.addRequestQueue(RequestGetTripInProgressWorkDay())
            applicationQueueRequest?.addRequestQueue(RequestGetUserInfo())
        } else Handler().postDelayed({ goNextScreen() }, 1000)
    }

    private fun goNextScreen() {
        // Each failed response leads here; the next screen is started only once.
        if (isFinishing) return
        startActivity(getIntentHomeScreen(), getAnimationBundle())
        finish()
    }

    private fun getIntentHomeScreen(): Intent {
        // modelChatMain is set only by a successful CONTACT_FROM_HASH response. If none arrived
        // before navigation, the user goes to home.
        return if (TokenStorage(this).isAuthenticatedUser()) {
            modelChatMain?.let {
                Intent(this, UserProfileActivity::class.java).apply {
                    putExtra("params", Gson().toJson(it))
                    putExtra("url", true)
                }
            } ?: Intent(this, HomeActivity::class.java)
        } else Intent(this, LoginActivity::class.java)
    }

    private fun getAnimationBundle(): Bundle? {
        return ActivityOptionsCompat.makeCustomAnimation(this, R.anim.fade_in, R.anim.fade_out).toBundle()
    }

    private fun saveAnttTripInProgress(tripInProgress: ModelANTT?) {
        TripInProgressAnttStorage(this).apply {
            // A null trip means none is in progress, so any stored one is removed.
            tripInProgress?.let { saveNewTripInProgress(it) } ?: deleteTripInProgress()
        }
    }

    private fun saveWorkDayTripInProgress(workDayTripInProgress: ModelWorkDay?) {
        TripInProgressWorkDayStorage(this).apply {
            val driverWorkDay = DriverWorkDayStorage(this@SplashActivity)
            // The work day and its selected driver id are stored together, and a null response
            // clears both.
            workDayTripInProgress?.let {
                saveWorkDayTripInProgress(it)
                driverWorkDay.saveDrivers(it.motoristaSelecionadoId)
            } ?: apply {
                deleteWorkDayTripInProgress()
                driverWorkDay.deleteDrivers()
            }
        }
    }

    private fun setupQueueRequest() {
        applicationQueueRequest?.setOnResponseListener { responseRequest, requestType ->
            Log.e("HUSS", "REQUEST TYPE: $requestType,  RESPOSTA ${responseRequest.data}")
            // On failure, the no-connection tag navigates at once. An empty_list failure for
            // CONTACT_LIST stores an empty list and keeps waiting. Any other failure navigates.
            // Success branches other than USER_INFO only store data.
            if (responseRequest.status) {
                when (requestType) {
                    RequestType.ANTT_TRIP_IN_PROGRESS ->
                        saveAnttTripInProgress(RequestGetTripInProgress.responseRequest(responseRequest.data))
                    RequestType.WORK_DAY_TRIP_IN_PROGRESS ->
                        saveWorkDayTripInProgress(RequestGetTripInProgressWorkDay.responseRequest(responseRequest.data))
                    RequestType.USER_INFO ->
                        RequestGetUserInfo.responseRequest(responseRequest.data)?.run {
                            UserStorage(this@SplashActivity).saveUser(this)
                            TokenStorage(this@SplashActivity).updateScope(scope_name)
                            // This is the only success branch that navigates. If the response
                            // parses to null, nothing moves the screen forward from here.
                            goNextScreen()
                        }
                    RequestType.CONTACT_LIST ->
                        RequestGetContact.responseRequest(responseRequest.data)?.let {
                            ContactStorage(this@SplashActivity).saveContacts(it)
                        }
                    RequestType.CONTACT_FROM_HASH ->
                        RequestGetContactHash.responseRequest(responseRequest.data)?.let { modelChatMain = it }
                    else -> Unit
                }
            } else if (responseRequest.tag == "semConexao") goNextScreen()
            else if (requestType == RequestType.CONTACT_LIST && responseRequest.tag == "empty_list")
                ContactStorage(this).saveContacts(listOf())
            else goNextScreen()
        }
    }

    override fun onPause() {
        super.onPause()
        // Clearing the callback stops label updates while the activity is not in the foreground.
        applicationQueueRequest?.apply { setOnQuantityRequestPending(null) }
    }

    override fun onResume() {
        super.onResume()
        // This re-registers the callback cleared in onPause.
        setupLabelActionPending()
    }
}
