/*
 * Starts the app logged out and expects the splash screen, then a login screen whose username,
 * password and login button are visible. It runs on RobolectricTestRunner directly instead of
 * extending AppTest.
 */
package br.com.selrotra.abmcontrol

import android.view.View
import br.com.selrotra.abmcontrol.ui.activity.autenticacao.LoginActivity
import br.com.selrotra.abmcontrol.ui.activity.autenticacao.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun loggedOutLauncherOpensLogin() {
        val splash = AppRobot.start()
        assertTrue(splash is SplashActivity)
        val login = AppRobot.next(splash)
        assertEquals(LoginActivity::class.java, login.javaClass)
        listOf(R.id.usernameLogin, R.id.passwordLogin, R.id.loginButton).forEach {
            assertEquals(View.VISIBLE, login.findViewById<View>(it).visibility)
        }
    }
}
