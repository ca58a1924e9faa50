package br.com.selrotra.abmcontrol

import androidx.viewpager.widget.ViewPager
import br.com.selrotra.abmcontrol.storage.TokenStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionTest : AppTest() {

    @Test
    fun loginSavesTokenAndOpensHomeWithTheAccountsTabs() {
        val home = loginToHome("joao.pereira", "abm123")
        assertTrue(TokenStorage(home).isAuthenticatedUser())
        AppRobot.waitUntil { home.findViewById<ViewPager>(R.id.homeViewPager).adapter?.count == 3 }
    }
}
