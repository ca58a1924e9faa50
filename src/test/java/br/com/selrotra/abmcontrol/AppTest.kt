package br.com.selrotra.abmcontrol

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.widget.EditText
import br.com.selrotra.abmcontrol.ui.activity.home.HomeActivity
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import stubserver.StubServer

/**
 * Each test gets a fresh stub server (HTTP on a free port, MQTT on 1883) that the app is pointed
 * at through its one setting, abm.server.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    lateinit var server: StubServer
    private var gateway: HttpServer? = null

    @Before
    fun startServer() {
        server = StubServer(0, 1883)
        server.start()
        System.setProperty("abm.server", server.urlBase)
    }

    @After
    fun stopServer() {
        AppRobot.leaveApp()
        gateway?.stop(0)
        server.stop()
    }

    /** From now on the app's requests meet a broken gateway that answers each with an HTML error page. */
    fun brokenGateway() {
        gateway = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val page = "<html><body><h1>502 Bad Gateway</h1></body></html>".toByteArray()
                exchange.sendResponseHeaders(502, page.size.toLong())
                exchange.responseBody.use { it.write(page) }
            }
            start()
        }
        System.setProperty("abm.server", "http://127.0.0.1:${gateway!!.address.port}/")
    }

    fun network(on: Boolean) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(manager).setActiveNetworkInfo(
            if (on) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
            else null
        )
    }

    /** From the launcher: the splash, the login screen, the typed credentials, then Home. */
    fun loginToHome(username: String, password: String): HomeActivity {
        val login = AppRobot.next(AppRobot.start())
        type(login, R.id.usernameLogin, username)
        type(login, R.id.passwordLogin, password)
        login.findViewById<android.view.View>(R.id.loginButton).performClick()
        val home = AppRobot.next(login)
        assertEquals(HomeActivity::class.java, home.javaClass)
        return home as HomeActivity
    }

    fun type(activity: Activity, id: Int, text: String) {
        activity.findViewById<EditText>(id).setText(text)
    }
}
