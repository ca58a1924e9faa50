package br.com.selrotra.abmcontrol

import android.app.Activity
import android.widget.EditText
import br.com.selrotra.abmcontrol.ui.activity.home.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

/**
 * Each test gets a fresh stub server (HTTP on a free port, MQTT on 1883) that the app is pointed
 * at through its one setting, abm.server.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer(0, 1883)
        server.start()
        System.setProperty("abm.server", server.urlBase)
    }

    @After
    fun stopServer() {
        AppRobot.leaveApp()
        server.stop()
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
