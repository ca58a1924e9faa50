/*
 * Covers the session: login and its errors, saving and refreshing tokens, logout, deep links, and
 * actions logged offline that are stored as pending and sent on a later launch. Tests switch the
 * network with network(false/true), and can have the server expire tokens or break its gateway.
 * They then check both the screens and the server through api, a plain HttpURLConnection client
 * that returns the status and body even for error codes. logAnttAction needs a trip in progress,
 * which startAnttTripOnServer creates through a separate login before the app logs in.
 */
package br.com.selrotra.abmcontrol

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import br.com.selrotra.abmcontrol.storage.RequestPendingStorage
import br.com.selrotra.abmcontrol.storage.TokenStorage
import br.com.selrotra.abmcontrol.storage.TripInProgressAnttStorage
import br.com.selrotra.abmcontrol.ui.activity.antt.KeyboardActionAnttActivity
import br.com.selrotra.abmcontrol.ui.activity.autenticacao.LoginActivity
import br.com.selrotra.abmcontrol.ui.activity.autenticacao.SplashActivity
import br.com.selrotra.abmcontrol.ui.activity.home.HomeActivity
import br.com.selrotra.abmcontrol.ui.activity.profile.ProfileActivity
import br.com.selrotra.abmcontrol.ui.activity.profile.UserProfileActivity
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import okhttp3.OkHttpClient

class SessionTest : AppTest() {

    @Test
    fun loginSavesTokenAndOpensHomeWithTheAccountsTabs() {
        val home = loginToHome("joao.pereira", "abm123")
        assertTrue(TokenStorage(home).isAuthenticatedUser())
        // Three pages in the pager for this account's three scopes.
        AppRobot.waitUntil { home.findViewById<ViewPager>(R.id.homeViewPager).adapter?.count == 3 }
    }

    /** Stops logged offline are sent first, in order, when the app is opened again later. */
    @Test
    fun launchSendsPendingActionsInOrderCountingThemThenOpensHome() {
        startAnttTripOnServer("ana.costa", "ana123")
        val home = loginToHome("ana.costa", "ana123")
        // While offline, the two actions cannot reach the server and are kept as pending.
        network(false)
        logAnttAction(home, 1)
        logAnttAction(home, 4)
        network(true)
        server.expireAccessTokens() // reopened later: the first pending action is refused and sent again after the refresh

        val splash = AppRobot.start()
        val label = splash.findViewById<TextView>(R.id.splashMessageActionsPending)
        // "x de 2" counts up as each pending action is sent.
        AppRobot.waitUntil { label.text.toString() == pendingLabel(splash, 2, 2) }
        val next = AppRobot.next(splash)
        assertEquals(HomeActivity::class.java, next.javaClass)
        assertTrue(TripInProgressAnttStorage(next).hasTripInProgress())
        val trip = JSONObject(api("GET", "Antt/viagemAndamento", TokenStorage(next).getAccessToken()).second).getJSONObject("data")
        val acoes = trip.getJSONArray("acao")
        // The trip's actions in server order: the start with no stop code, then 1 and 4 as logged.
        // opt returns JSONObject.NULL, whose toString is "null".
        assertEquals(listOf("null", "1", "4"), (0 until acoes.length()).map { acoes.getJSONObject(it).opt("codigoMotivoParada").toString() })
    }

    /** Opened offline while logged in, the splash goes on to Home once, though each of its requests fails. */
    @Test
    fun anOfflineLaunchOpensHomeOnce() {
        val home = loginToHome("maria.souza", "chat123")
        network(false)
        // Drains the intents Home has already started, so only the splash's are counted below.
        while (shadowOf(home).nextStartedActivity != null) Unit
        val splash = AppRobot.start()
        AppRobot.idle()
        // generateSequence stops at the first null, and exactly one Home launch must remain.
        val started = generateSequence { shadowOf(splash).nextStartedActivity }.map { it.component!!.className }.toList()
        assertEquals(listOf(HomeActivity::class.java.name), started)
    }

    /** A pending action that a broken gateway keeps refusing stays stored, and the app's own request still gets its answer. */
    @Test
    fun aPendingActionABrokenGatewayRefusesDoesNotHoldUpTheAppsRequest() {
        startAnttTripOnServer("ana.costa", "ana123")
        val home = loginToHome("ana.costa", "ana123")
        network(false)
        logAnttAction(home, 1)
        network(true)
        brokenGateway()
        // Selecting the first tab makes the app send its own request while the action is still
        // pending.
        home.findViewById<TabLayout>(R.id.homeTabs).getTabAt(0)!!.select()
        AppRobot.waitUntil { shows(home, home.getString(R.string.algoErradoAconteceu)) }
        // The refused action is still stored as the single pending one.
        assertEquals(1, RequestPendingStorage(home).quantityRequestPending())
    }

    /** A contact link opens that user's profile, and "add to contacts" adds them. */
    @Test
    fun deepLinkOpensTheContactsProfileAndAddsIt() {
        loginToHome("ana.costa", "ana123")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://api.chat-service.example/MS4P9"))
        val app = RuntimeEnvironment.getApplication()
        // The link is pinned to the app's package and resolved through the package manager to the
        // activity declared for it, so the launch targets the component the system would pick.
        link.setPackage(app.packageName)
        val target = app.packageManager.resolveActivity(link, 0)!!.activityInfo
        link.setClassName(target.packageName, target.name)
        // AppRobot.next on the launched activity gives the profile it opened.
        val profile = AppRobot.next(AppRobot.start(link))
        assertEquals(UserProfileActivity::class.java, profile.javaClass)
        AppRobot.waitUntil { profile.findViewById<TextView>(R.id.userProfileName).text == "Maria Souza" }
        assertEquals("#MS4P9", profile.findViewById<TextView>(R.id.userProfileHash).text)
        val add = profile.findViewById<View>(R.id.userProfileButtonAddInListContact)
        assertEquals(View.VISIBLE, add.visibility)
        add.performClick()
        AppRobot.waitUntil { add.visibility == View.INVISIBLE }
        // The server's contact list now holds the hash as a quoted JSON string.
        assertTrue(api("GET", "Contato", TokenStorage(profile).getAccessToken()).second.contains("\"#MS4P9\""))
    }

    /** The login's required fields, the server's refusal, then a token the server accepts. */
    @Test
    fun loginMarksEmptyFieldsShowsTheServersRefusalAndSavesAWorkingToken() {
        val logged = mutableListOf<String>()
        val httpLog = Logger.getLogger(OkHttpClient::class.java.name)
        val handler = object : Handler() {
            // Adds are synchronized because records can be published from threads other than the
            // test's.
            override fun publish(record: LogRecord) { synchronized(logged) { logged += record.message } }
            override fun flush() = Unit
            override fun close() = Unit
        }
        // The handler on OkHttpClient's java.util.logging logger collects every message for the
        // checks at the end.
        httpLog.addHandler(handler)
        val login = AppRobot.next(AppRobot.start())
        val button = login.findViewById<View>(R.id.loginButton)
        // Submitting with both fields empty marks each field with the required error and shows the
        // fill-the-form message.
        button.performClick()
        val required = login.getString(R.string.alertCampoObrigatorio)
        assertEquals(required, login.findViewById<TextInputLayout>(R.id.usernameLoginLayout).error)
        assertEquals(required, login.findViewById<TextInputLayout>(R.id.passwordLoginLayout).error)
        AppRobot.waitUntil { shows(login, login.getString(R.string.mensagemPreenchaFormulario)) }

        type(login, R.id.usernameLogin, "joao.pereira")
        type(login, R.id.passwordLogin, "errada")
        button.performClick()
        AppRobot.waitUntil { shows(login, "Usuário ou senha incorretos.") }
        // A refused login saves no token.
        assertFalse(TokenStorage(login).isAuthenticatedUser())

        type(login, R.id.passwordLogin, "abm123")
        button.performClick()
        val home = AppRobot.next(login)
        assertEquals(HomeActivity::class.java, home.javaClass)
        // The saved token must work on the server and belong to the user who logged in.
        val (code, body) = api("GET", "Usuario", TokenStorage(home).getAccessToken())
        assertEquals(200, code)
        assertTrue(body.contains("\"usuario\":\"joao.pereira\""))
        // The password is not kept in the preferences, and neither it nor the token is written to the log.
        httpLog.removeHandler(handler)
        // Every value in the "preferences" file, joined into one string, must not contain the
        // password.
        assertFalse(home.getSharedPreferences("preferences", 0).all.values.joinToString().contains("abm123"))
        // A non-empty log keeps the absence check on the next line from passing with nothing to
        // check.
        assertTrue(logged.isNotEmpty())
        assertFalse(logged.any { it.contains("abm123") || it.contains(TokenStorage(home).getAccessToken()!!) })
    }

    /** An expired access token is refreshed and the refused request runs again. */
    @Test
    fun expiredTokenIsRefreshedAndTheRequestRunsAgain() {
        val profile = openProfile(loginToHome("joao.pereira", "abm123"))
        // The old token is kept so it can be shown to fail once it has been replaced.
        val old = TokenStorage(profile).getAccessToken()
        server.expireAccessTokens()
        rename(profile, "João P. Silva")
        AppRobot.waitUntil { TokenStorage(profile).getAccessToken() != old }
        AppRobot.waitUntil { profile.findViewById<TextView>(R.id.profileEdtName).text.toString() == "João P. Silva" }
        // After the refresh the old token gets 401, while the new one reads the renamed user.
        assertEquals(401, api("GET", "Usuario", old).first)
        val (code, body) = api("GET", "Usuario", TokenStorage(profile).getAccessToken())
        assertEquals(200, code)
        assertTrue(body.contains("\"nome\":\"João P. Silva\""))
    }

    /** A refused refresh (invalid_grant) tells the user and logs out to the splash. */
    @Test
    fun refusedRefreshLogsOutToTheSplash() {
        val home = loginToHome("joao.pereira", "abm123")
        server.expireAccessTokens()
        // With both tokens expired, the refresh itself is refused.
        server.expireRefreshTokens()
        // Selecting the ANTT tab makes the app send a request under the ended session.
        home.findViewById<TabLayout>(R.id.homeTabs).getTabAt(1)!!.select()
        AppRobot.waitUntil { shows(home, home.getString(R.string.mensagemNovoLogin)) }
        val splash = AppRobot.next(home)
        assertEquals(SplashActivity::class.java, splash.javaClass)
        // Each request the ended session refuses logs out again; with CLEAR_TASK one splash is left.
        var next = AppRobot.next(splash)
        // Later splashes, started by other refused requests, are skipped until the login appears.
        while (next is SplashActivity) next = AppRobot.next(next)
        assertEquals(LoginActivity::class.java, next.javaClass)
        assertFalse(TokenStorage(splash).isAuthenticatedUser())
    }

    /** Logout is refused while actions are pending, and once sent it returns to the login. */
    @Test
    fun logoutIsRefusedWhileActionsArePendingThenReturnsToLogin() {
        startAnttTripOnServer("ana.costa", "ana123")
        val home = loginToHome("ana.costa", "ana123")
        network(false)
        logAnttAction(home, 2)
        val profile = openProfile(home)
        val logout = profile.findViewById<View>(R.id.profileButtonLogoutAccount)
        logout.performClick()
        // With an action pending, logout only shows the refusal dialog.
        assertTrue(shows(ShadowDialog.getLatestDialog().window!!.decorView, profile.getString(R.string.mensagemAlertaLogoutConta)))

        network(true)
        // Once online, the rename is a request made by the app. The wait below checks that the
        // pending stop, code 2, has reached the server.
        rename(profile, "Ana C.")
        val token = TokenStorage(profile).getAccessToken()
        AppRobot.waitUntil { api("GET", "Antt/viagemAndamento", token).second.contains("\"codigoMotivoParada\":2") }
        AppRobot.waitUntil { profile.findViewById<TextView>(R.id.profileEdtName).text.toString() == "Ana C." }
        logout.performClick()
        val splash = AppRobot.next(profile)
        assertEquals(SplashActivity::class.java, splash.javaClass)
        assertEquals(LoginActivity::class.java, AppRobot.next(splash).javaClass)
        // The token from before logout is refused afterwards.
        assertEquals(401, api("GET", "Usuario", token).first)
    }

    // ------------------------------------------------------------ helpers

    private fun pendingLabel(activity: Activity, sent: Int, total: Int) =
        activity.getString(R.string.enviandoAcoesPendentes).replace("\$1", "$sent").replace("\$2", "$total")

    /** Home's ANTT tab, its FAB (trip in progress -> the action keyboard), then the action's key. */
    private fun logAnttAction(home: Activity, action: Int) {
        // The FAB opens the keyboard only while a trip is in progress, so the test waits for one
        // first.
        AppRobot.waitUntil { TripInProgressAnttStorage(home).hasTripInProgress() }
        home.findViewById<TabLayout>(R.id.homeTabs).getTabAt(1)!!.select()
        home.findViewById<View>(R.id.homeFAB).performClick()
        val keyboard = AppRobot.next(home)
        assertEquals(KeyboardActionAnttActivity::class.java, keyboard.javaClass)
        val list = keyboard.findViewById<RecyclerView>(R.id.keyboardActionAnttListView)
        // The action's number is used as the adapter position of its key; the server later reports
        // the same numbers as stop codes.
        AppRobot.waitUntil { list.findViewHolderForAdapterPosition(action) != null }
        list.findViewHolderForAdapterPosition(action)!!.itemView.findViewById<View>(R.id.itemAnttActionLayout).performClick()
        // The keyboard closes after a single key.
        assertTrue(keyboard.isFinishing)
    }

    private fun openProfile(home: Activity): Activity {
        val menu = home.findViewById<Toolbar>(R.id.homeToolbar).menu
        AppRobot.waitUntil { menu.findItem(R.id.menuHomeProfile) != null }
        // The profile item is performed directly on the toolbar's menu once it exists.
        menu.performIdentifierAction(R.id.menuHomeProfile, 0)
        return AppRobot.next(home).also { assertEquals(ProfileActivity::class.java, it.javaClass) }
    }

    private fun rename(profile: Activity, name: String) {
        profile.findViewById<View>(R.id.profileViewChangeName).performClick()
        // Fills the latest dialog's field and presses OK without waiting for the result; callers
        // do their own waiting.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.dialogCustomEditText).setText(name)
        dialog.findViewById<View>(R.id.dialogCustomBtnOk).performClick()
    }

    private fun shows(activity: Activity, text: String) = shows(activity.window.decorView, text)

    /**
     * A depth-first search of the view tree for a TextView whose text matches exactly.
     */
    private fun shows(view: View, text: String): Boolean =
        (view is TextView && view.text.toString() == text) ||
            (view is ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it), text) })

    /** The same driver starts a chartered trip from another device. */
    private fun startAnttTripOnServer(user: String, password: String) {
        // A login of its own, with a hand-built form. Values are sent without URL encoding, so
        // they must need none.
        val token = JSONObject(api("POST", "Token", null, "grant_type=password&username=$user&password=$password").second).getString("access_token")
        // The timestamp is in seconds.
        val form = "idLog=8&tipoRegistroViagem=1&sentidoLinha=1&timestampGerado=${System.currentTimeMillis() / 1000}&idVeiculo=11&timezone=UTC&autorizacaoViagem=L123"
        assertEquals(200, api("POST", "Antt/iniciarViagem", token, form).first)
    }

    /** A call to the server as any client makes it: (status, body). */
    private fun api(method: String, path: String, token: String?, form: String? = null): Pair<Int, String> {
        val connection = URL(server.urlBase + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        form?.let {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { out -> out.write(it.toByteArray()) }
        }
        // Reading responseCode sends the request.
        val code = connection.responseCode
        // Error statuses are read from errorStream, and a null stream yields an empty body.
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        return code to (stream?.bufferedReader(Charsets.UTF_8)?.readText() ?: "")
    }
}
