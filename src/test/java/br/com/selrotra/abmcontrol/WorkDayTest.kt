package br.com.selrotra.abmcontrol

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import br.com.selrotra.abmcontrol.storage.TokenStorage
import br.com.selrotra.abmcontrol.ui.activity.workday.KeyboardActionWorkDayActivity
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.HttpURLConnection
import java.net.URL

/** Jobs 16-18: the work day started from Home, its actions on the keyboard, its timeline. */
class WorkDayTest : AppTest() {

    @Test
    fun startWithTwoDriversVehicleAndAssistants() {
        val home = workDayHome()
        home.get().findViewById<View>(R.id.homeFAB).performClick()
        val create = launch(started(home.get()), home)
        val c = create.get()
        c.findViewById<View>(R.id.createTripButtonStart).performClick()
        waitShown(c, "Preencha todos os campos obrigatórios do formulário.")

        c.findViewById<View>(R.id.createWorkDayTwoDriver).performClick()
        c.findViewById<View>(R.id.createTripVerifyDriver).performClick()
        assertEquals("Campo obrigatório", c.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.usernameLoginLayout).error)
        type(c, R.id.usernameLogin, "carlos.lima")
        type(c, R.id.passwordLogin, "errada")
        c.findViewById<View>(R.id.createTripVerifyDriver).performClick()
        waitShown(c, "Usuário ou senha do segundo motorista incorretos.")
        type(c, R.id.passwordLogin, "carlos123")
        c.findViewById<View>(R.id.createTripVerifyDriver).performClick()
        AppRobot.waitUntil { c.findViewById<TextView>(R.id.createDriverSelected).text == "Carlos Lima" }

        c.findViewById<View>(R.id.workDayTripSelectCar).performClick()
        pick(create) { p ->
            waitShown(p, "Ônibus 1101-ABC1D23")
            search(p, R.id.selectVehicleToolbar, "qwe")
            assertFalse(texts(p).contains("Ônibus 1101-ABC1D23"))
            tap(p, "Caminhão 2201-QWE4F56")
        }
        assertEquals("Caminhão 2201-QWE4F56", c.findViewById<TextView>(R.id.workDayTripVehicleSelected).text.toString())

        c.findViewById<View>(R.id.layoutSelectAssistent).performClick()
        pick(create) { p ->
            waitShown(p, "Pedro Alves")
            assertFalse(p.findViewById<View>(R.id.layoutButtonConfirm).isShown)
            search(p, R.id.toolbar_assistent, "luc")
            assertEquals(listOf("Lucas Martins"), names(p))
            tap(p, "Lucas Martins")
            search(p, R.id.toolbar_assistent, "")
            tap(p, "Pedro Alves")
            p.findViewById<View>(R.id.cardButtomConfirm).performClick()
        }
        assertEquals(listOf("Lucas Martins", "Pedro Alves"), texts(c.findViewById<View>(R.id.recyclerviewAssistent)).filter { it.isNotBlank() })
        // Two more make four: the picker returns on its own and the selector row goes.
        c.findViewById<View>(R.id.layoutSelectAssistent).performClick()
        pick(create) { p ->
            waitShown(p, "Tiago Rocha")
            tap(p, "Tiago Rocha")
            tap(p, "Rafael Nunes")
        }
        assertFalse(c.findViewById<View>(R.id.layoutSelectAssistent).isShown)
        val selected = c.findViewById<RecyclerView>(R.id.recyclerviewAssistent)
        layout(c)
        assertEquals(4, selected.childCount)
        selected.getChildAt(3).findViewById<View>(R.id.item_quit_assistent_selecionado).performClick()
        layout(c)
        assertTrue(c.findViewById<View>(R.id.layoutSelectAssistent).isShown)

        c.findViewById<View>(R.id.createTripButtonStart).performClick()
        val keyboard = launch(started(c), create)
        create.destroy()
        val k = keyboard.get()
        assertTrue(k is KeyboardActionWorkDayActivity)
        assertTrue(c.isFinishing)
        val jornada = serverGet("Jornada/emAndamento").asJsonObject
        assertEquals("13", jornada["veiculo"].asJsonObject["id"].asString)
        assertEquals(listOf(101, 103), jornada["motoristas"].asJsonArray.map { it.asJsonObject["id"].asInt })
        assertEquals(3, jornada["ajudantes"].asJsonArray.size())
        assertEquals("Caminhão 2201 - QWE4F56", (k as KeyboardActionWorkDayActivity).supportActionBar?.subtitle)
        assertEquals("João Pereira", k.findViewById<TextView>(R.id.keyboardDriverSelected).text.toString())
    }

    // ---------------------------------------------------------------- helpers

    /** Location granted up front, logged in through the login screen, the work-day tab selected. */
    private fun workDayHome(user: String = "joao.pereira", password: String = "abm123"): ActivityController<Activity> {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val login = AppRobot.next(AppRobot.start())
        type(login, R.id.usernameLogin, user)
        type(login, R.id.passwordLogin, password)
        login.findViewById<View>(R.id.loginButton).performClick()
        val home = launch(started(login))
        AppRobot.waitUntil { home.get().findViewById<TabLayout>(R.id.homeTabs).tabCount == 3 }
        home.get().findViewById<TabLayout>(R.id.homeTabs).getTabAt(2)!!.select()
        AppRobot.idle()
        return home
    }

    /** Creates the started activity as Android would, pausing and then stopping the one below. */
    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent, below: ActivityController<*>? = null): ActivityController<Activity> {
        below?.pause()
        val c = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        below?.stop()
        return c
    }

    private fun started(from: Activity): Intent {
        var i: Intent? = null
        AppRobot.waitUntil { i = shadowOf(from).nextStartedActivity; i != null }
        return i!!
    }

    /** A picker started for a result: the user works it, it finishes, and its result goes back. */
    private fun pick(caller: ActivityController<Activity>, user: (Activity) -> Unit) {
        val request = shadowOf(caller.get()).nextStartedActivityForResult.intent
        assertEquals(request, shadowOf(caller.get()).nextStartedActivity)
        val picker = launch(request, caller)
        user(picker.get())
        AppRobot.waitUntil { picker.get().isFinishing }
        picker.pause()
        caller.restart()
        shadowOf(caller.get()).receiveResult(request, shadowOf(picker.get()).resultCode, shadowOf(picker.get()).resultIntent)
        caller.resume()
        picker.stop().destroy()
        layout(caller.get())
    }

    private fun search(activity: Activity, toolbar: Int, text: String) {
        val item = activity.findViewById<Toolbar>(toolbar).menu.findItem(R.id.menuSearch)
        item.expandActionView()
        (item.actionView as SearchView).setQuery(text, false)
        layout(activity)
    }

    private fun layout(activity: Activity) {
        AppRobot.idle()
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
    }

    private fun texts(activity: Activity) = texts(activity.window.decorView)

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun names(activity: Activity) = texts(activity).filter { it.matches(Regex("\\p{L}+ \\p{L}+")) && it != "Lista de ajudantes" }

    private fun waitShown(activity: Activity, text: String) = AppRobot.waitUntil { layout(activity); texts(activity).contains(text) }

    private fun find(v: View, text: String): View? = when {
        !v.isShown -> null
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** Taps the row or button that holds the text, as a finger on it would. */
    private fun tap(root: View, text: String) {
        var v: View? = find(root, text) ?: throw AssertionError("no \"$text\" on screen")
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
        AppRobot.idle()
    }

    private fun tap(activity: Activity, text: String) = tap(activity.window.decorView, text)

    /** Server state through its API, with the app's own token. */
    private fun serverGet(path: String) = (URL(server.urlBase + path).openConnection() as HttpURLConnection).run {
        setRequestProperty("Authorization", "Bearer " + TokenStorage(RuntimeEnvironment.getApplication()).getAccessToken())
        JsonParser.parseString(inputStream.reader().readText()).asJsonObject["data"]
    }
}
