/*
 * Drives the app end to end under Robolectric against the test server: it logs in, opens the
 * work-day tab on Home, starts a work day, records keyboard actions and reads the timeline back.
 * The three tests share helpers that run the activity lifecycle by hand. started() takes the next
 * launched Intent, launch() builds that activity while pausing and stopping the one below, and
 * pick() hands a picker's result back to its caller. Screens are read by forcing a measure and
 * layout at 1080 pixels wide and then collecting the text of every shown TextView, depth first.
 * serverGet() checks server state with the app's token, and api() acts as a separate client with
 * its own token.
 */
package br.com.selrotra.abmcontrol

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import br.com.selrotra.abmcontrol.factory.FactoryIconActionWorkDay
import br.com.selrotra.abmcontrol.storage.TokenStorage
import br.com.selrotra.abmcontrol.ui.activity.workday.KeyboardActionWorkDayActivity
import br.com.selrotra.abmcontrol.utils.getCurrentTimestamp
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

/** The work day started from Home, its actions on the keyboard, its timeline. */
class WorkDayTest : AppTest() {

    @Test
    fun startWithTwoDriversVehicleAndAssistants() {
        val home = workDayHome()
        home.get().findViewById<View>(R.id.homeFAB).performClick()
        // The FAB's Intent is taken from Home, and the create screen is built while Home is paused
        // and then stopped.
        val create = launch(started(home.get()), home)
        val c = create.get()
        // Two drivers, but no second driver checked and no vehicle: refused.
        c.findViewById<View>(R.id.createWorkDayTwoDriver).performClick()
        c.findViewById<View>(R.id.createTripButtonStart).performClick()
        waitShown(c, "Campos obrigatórios")
        // Starting with an empty second-driver field marks that field's layout with the
        // required-field error.
        assertEquals("Campo obrigatório", c.findViewById<TextInputLayout>(R.id.usernameLoginLayout).error)
        type(c, R.id.usernameLogin, "carlos.lima")
        type(c, R.id.passwordLogin, "errada")
        c.findViewById<View>(R.id.createTripVerifyDriver).performClick()
        waitShown(c, "Usuário ou senha do segundo motorista incorretos.")
        type(c, R.id.passwordLogin, "carlos123")
        c.findViewById<View>(R.id.createTripVerifyDriver).performClick()
        // The label is waited for rather than asserted at once, and it must end up showing the
        // verified second driver's name.
        AppRobot.waitUntil { c.findViewById<TextView>(R.id.createDriverSelected).text == "Carlos Lima" }

        c.findViewById<View>(R.id.workDayTripSelectCar).performClick()
        pick(create) { p ->
            waitShown(p, "Ônibus 1101-ABC1D23")
            // Lowercase "qwe" still matches the plate "QWE4F56", so the vehicle filter ignores
            // case.
            search(p, R.id.selectVehicleToolbar, "qwe")
            assertFalse(texts(p).contains("Ônibus 1101-ABC1D23"))
            tap(p, "Caminhão 2201-QWE4F56")
        }
        assertEquals("Caminhão 2201-QWE4F56", c.findViewById<TextView>(R.id.workDayTripVehicleSelected).text.toString())

        c.findViewById<View>(R.id.layoutSelectAssistent).performClick()
        pick(create) { p ->
            waitShown(p, "Pedro Alves")
            // With no assistant chosen yet, the confirm button is not shown.
            assertFalse(p.findViewById<View>(R.id.layoutButtonConfirm).isShown)
            search(p, R.id.toolbar_assistent, "luc")
            assertEquals(listOf("Lucas Martins"), names(p))
            tap(p, "Lucas Martins")
            // Clearing the query brings back the full list, and Lucas stays selected across the
            // filter change, as the next assertion on the create screen requires.
            search(p, R.id.toolbar_assistent, "")
            tap(p, "Pedro Alves")
            p.findViewById<View>(R.id.cardButtomConfirm).performClick()
        }
        // Blank texts are dropped because a selected row may hold empty TextViews.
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
        // The list is laid out first, because a RecyclerView has children only for laid-out rows,
        // and childCount counts those.
        layout(c)
        assertEquals(4, selected.childCount)
        // Removing the fourth row brings the selector back, which shows that it hides exactly at
        // four.
        selected.getChildAt(3).findViewById<View>(R.id.item_quit_assistent_selecionado).performClick()
        layout(c)
        assertTrue(c.findViewById<View>(R.id.layoutSelectAssistent).isShown)

        c.findViewById<View>(R.id.createTripButtonStart).performClick()
        // The keyboard is launched over the create screen, and the create screen is then destroyed
        // because it finishes itself on start.
        val keyboard = launch(started(c), create)
        create.destroy()
        val k = keyboard.get()
        assertTrue(k is KeyboardActionWorkDayActivity)
        assertTrue(c.isFinishing)
        val jornada = serverGet("Jornada/emAndamento").asJsonObject
        // Vehicle 13 is the truck picked above. Driver 103 is Carlos, the verified second driver.
        // Three assistants remain after one of the four was removed.
        assertEquals("13", jornada["veiculo"].asJsonObject["id"].asString)
        assertEquals(listOf(101, 103), jornada["motoristas"].asJsonArray.map { it.asJsonObject["id"].asInt })
        assertEquals(3, jornada["ajudantes"].asJsonArray.size())
        // The subtitle writes the plate with " - ", while the picker row wrote "2201-QWE4F56".
        assertEquals("Caminhão 2201 - QWE4F56", (k as KeyboardActionWorkDayActivity).supportActionBar?.subtitle)
        assertEquals("João Pereira", k.findViewById<TextView>(R.id.keyboardDriverSelected).text.toString())
    }

    @Test
    fun actionsAreStoredShownAndSentInOrder() {
        // A work day started a minute ago, with Carlos as second driver and two assistants.
        api("joao.pereira", "abm123", "Jornada/iniciar", "doisMotoristas" to "true", "veiculoId" to "11",
            "segundoMotoristaUsuarioId" to "103", "timestamp" to "${getCurrentTimestamp() - 60}",
            "timezone" to "America/Sao_Paulo", "ajudantes[0]" to "31", "ajudantes[1]" to "33")
        // The work day above is started through the API with a timestamp 60 below now, so Home
        // finds it already running. Indexed keys such as "ajudantes[0]" carry the assistant list.
        val home = workDayHome()
        waitShown(home.get(), "Ônibus 1101 - ABC1D23")
        home.get().findViewById<View>(R.id.homeFAB).performClick()
        val keyboard = launch(started(home.get()), home)
        val k = keyboard.get()
        // A 6000-pixel height keeps every action group on screen, since texts() and tap() only see
        // shown views.
        layout(k, 6000)
        val actionLists = FactoryIconActionWorkDay.getActionListWorkDay(k)
        // Every group's description and every nested action's description must appear on the
        // keyboard.
        assertTrue(texts(k).containsAll(actionLists.map { it.description } + actionLists.flatMap { it.action }.map { it.description }))
        assertEquals("Trocar motorista", k.findViewById<TextView>(R.id.keyboardDriverLabel).text.toString())
        assertEquals("João Pereira", k.findViewById<TextView>(R.id.keyboardDriverSelected).text.toString())
        k.findViewById<View>(R.id.layoutAssistentSelected_keyboard).performClick()
        assertTrue(dialogTexts().containsAll(listOf("Pedro Alves", "Lucas Martins")))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.fecharDialogAssistent).performClick()

        var t = act(k, "Carga")
        // A second tap at once falls inside the cooldown and is refused.
        act(k, "Carga")
        assertRefused("Aguarde alguns segundos antes de enviar outra ação.")
        k.findViewById<View>(R.id.layoutDriverSelected).performClick()
        assertRefused("Só é possível trocar de motorista em direção. Finalize a ação em andamento primeiro.")
        // Waiting ten seconds past the first tap clears the cooldown, so this refusal comes from
        // the Carga still in progress.
        act(k, "Descarga", after = t + 10)
        assertRefused("Já existe uma ação em andamento. Finalize-a antes de iniciar outra.")
        // Tapping Carga again closes the open Carga, which frees the keyboard for the stops that
        // follow.
        t = act(k, "Carga")
        t = act(k, "Parada", after = t + 14)
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.dialogStopMotivEditText).setText("Pneu furado")
        tap(dialog(), "Adicionar")
        t = act(k, "Parada", after = t + 10)
        // The driver change waits until 14 past the last stop tap.
        AppRobot.waitUntil(20) { getCurrentTimestamp() > t + 14 }
        k.findViewById<View>(R.id.layoutDriverSelected).performClick()
        tap(dialog(), "Carlos Lima")
        assertEquals("Carlos Lima", k.findViewById<TextView>(R.id.keyboardDriverSelected).text.toString())
        t = getCurrentTimestamp()
        // So far the server has only the start: the actions wait as pending requests.
        assertEquals(1, serverGet("Jornada/emAndamento").asJsonObject["acoes"].asJsonArray.size())
        act(k, "Fim da jornada", after = t + 14)
        assertTrue(k.isFinishing)

        // Back on Home, its next request sends the pending actions first, in order.
        keyboard.pause()
        // Home is restarted and resumed before the keyboard is stopped and destroyed, matching
        // Android's order on finish. Home's next request then carries the pending actions.
        home.restart().resume()
        keyboard.stop().destroy()
        // The test waits until the server lists exactly one trip and that trip is finished.
        AppRobot.waitUntil { serverGet("Jornada/viagens").asJsonArray.let { it.size() == 1 && it[0].asJsonObject["finalizada"].asBoolean } }
        val jornada = serverGet("Jornada/viagens").asJsonArray[0].asJsonObject
        // Eight actions arrive in tap order. The fourth one carries the stop reason typed into the
        // dialog.
        assertEquals(listOf(1, 4, 14, 18, 14, 19, 14, 11), jornada["acoes"].asJsonArray.map { it.asJsonObject["id"].asInt })
        assertEquals("Pneu furado", jornada["acoes"].asJsonArray[3].asJsonObject["motivoParada"].asString)
        // 103 is the driver chosen at the change, not the one logged in.
        assertEquals(103, jornada["motoristaSelecionadoId"].asInt)
        waitShown(home.get(), "Fim da jornada")
        assertTrue(texts(home.get()).containsAll(listOf("Início da jornada", "Carga", "Direção", "Parada", "Troca de motorista")))
    }

    @Test
    fun timelineFromTheServerWithEmptyStateAndSearch() {
        val home = workDayHome().get()
        // The empty state must show before any trip exists. Layout runs inside the wait so
        // visibility is measured afresh on each check.
        AppRobot.waitUntil { layout(home); home.findViewById<View>(R.id.fragmentWorkDayEmptyList).isShown }
        // Meanwhile two work days are logged from another phone: a meal on the bus, a stop on the truck.
        listOf("11" to ("8" to "null"), "13" to ("18" to "Pneu furado")).forEach { (vehicle, action) ->
            val id = JsonParser.parseString(api("joao.pereira", "abm123", "Jornada/iniciar", "doisMotoristas" to "false",
                "veiculoId" to vehicle, "timezone" to "America/Sao_Paulo")).asJsonObject["data"].asJsonObject["id"].asString
            // Each pair is a vehicle id and then an action id with its custom description. The
            // trip id comes from the start response's data.id.
            api("joao.pereira", "abm123", "Jornada/enviarAcao", "idViagem" to id, "id" to action.first, "descricaoCustomizada" to action.second)
            api("joao.pereira", "abm123", "Jornada/finalizar", "idViagem" to id)
        }
        val tabs = home.findViewById<TabLayout>(R.id.homeTabs)
        // Selecting the first tab and then the third re-selects the work-day tab, and the list is
        // then expected to show the two trips logged above.
        tabs.getTabAt(0)!!.select()
        tabs.getTabAt(2)!!.select()
        val list = home.findViewById<RecyclerView>(R.id.fragmentWorkDayList)
        AppRobot.waitUntil { layout(home, 4000); texts(list).contains("Caminhão 2201 - QWE4F56") }
        assertFalse(home.findViewById<View>(R.id.fragmentWorkDayEmptyList).isShown)
        // Keeping only texts that start with a letter drops the time labels. The truck, logged
        // last, comes first.
        assertEquals(listOf("Caminhão 2201 - QWE4F56", "Início da jornada", "Parada", "Fim da jornada",
            "Ônibus 1101 - ABC1D23", "Início da jornada", "Refeição", "Fim da jornada"),
            texts(list).filter { it.firstOrNull()?.isLetter() == true })

        val search = home.findViewById<Toolbar>(R.id.homeToolbar).menu.findItem(R.id.menuHomeSearch)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("refei", false)
        layout(home, 4000)
        assertEquals(listOf("Ônibus 1101 - ABC1D23"), texts(list).filter { it.contains(" - ") })
        (search.actionView as SearchView).setQuery("", false)
        layout(home, 4000)
        // An empty query restores both trips.
        assertEquals(2, texts(list).filter { it.contains(" - ") }.size)
    }

    // ---------------------------------------------------------------- helpers

    /** Taps a keyboard action once the clock is past [after]; returns the time of the tap. */
    private fun act(k: Activity, action: String, after: Long = 0): Long {
        // With after left at 0, the wait ends on the first check for any positive timestamp.
        AppRobot.waitUntil(20) { getCurrentTimestamp() > after }
        // The tall layout brings the action into the shown tree so that tap() can find it.
        layout(k, 6000)
        tap(k, action)
        // The time is read after the tap, so later after values count from the tap itself.
        return getCurrentTimestamp()
    }

    /** The dialog on top, laid out. */
    private fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView.also { layout(it) }

    private fun dialogTexts() = texts(dialog())

    private fun assertRefused(message: String) {
        // The failure message lists the dialog's texts to show what appeared instead.
        assertTrue(dialogTexts().toString(), dialogTexts().contains(message))
        // Dismissing the dialog means the next getLatestDialog() call sees the next dialog rather
        // than this one.
        tap(dialog(), "Entendi")
    }

    /** The server's API as another client would call it: a token for the user, then the call. */
    private fun api(user: String, password: String, path: String, vararg form: Pair<String, String>): String {
        // Values are URL-encoded but keys are not, and the bearer header is sent only when a token
        // is given.
        fun post(path: String, token: String?, form: List<Pair<String, String>>) = (URL(server.urlBase + path).openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            outputStream.write(form.joinToString("&") { (k, v) -> k + "=" + java.net.URLEncoder.encode(v, "UTF-8") }.toByteArray())
            // Reading the response sends the request. For an error status, getInputStream throws,
            // which fails the test.
            inputStream.reader().readText()
        }
        // A password grant on Token returns the access token used for the real call.
        val token = JsonParser.parseString(post("Token", null, listOf("grant_type" to "password", "username" to user, "password" to password))).asJsonObject["access_token"].asString
        return post(path, token, form.toList())
    }

    /** Location granted up front, logged in through the login screen, the work-day tab selected. */
    private fun workDayHome(): ActivityController<Activity> {
        // Location is granted before launch so that no permission prompt interrupts the login.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val login = AppRobot.next(AppRobot.start())
        type(login, R.id.usernameLogin, "joao.pereira")
        type(login, R.id.passwordLogin, "abm123")
        login.findViewById<View>(R.id.loginButton).performClick()
        val home = launch(started(login))
        // The third tab, index 2, exists only once all three tabs are added.
        AppRobot.waitUntil { home.get().findViewById<TabLayout>(R.id.homeTabs).tabCount == 3 }
        home.get().findViewById<TabLayout>(R.id.homeTabs).getTabAt(2)!!.select()
        AppRobot.idle()
        return home
    }

    /** Creates the started activity as Android would, pausing and then stopping the one below. */
    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent, below: ActivityController<*>? = null): ActivityController<Activity> {
        // The caller is paused before the new activity's setup and stopped after it, in Android's
        // order.
        below?.pause()
        // setup() takes the activity through create, start and resume. The class is loaded from
        // the Intent's component name.
        val c = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        below?.stop()
        return c
    }

    private fun started(from: Activity): Intent {
        var i: Intent? = null
        // nextStartedActivity removes what it returns, so each started Intent is handed out once.
        AppRobot.waitUntil { i = shadowOf(from).nextStartedActivity; i != null }
        return i!!
    }

    /** A picker started for a result: the user works it, it finishes, and its result goes back. */
    private fun pick(caller: ActivityController<Activity>, user: (Activity) -> Unit) {
        val request = shadowOf(caller.get()).nextStartedActivityForResult.intent
        // The for-result request is also removed from the plain started queue, so that started()
        // cannot return it later.
        assertEquals(request, shadowOf(caller.get()).nextStartedActivity)
        val picker = launch(request, caller)
        user(picker.get())
        AppRobot.waitUntil { picker.get().isFinishing }
        picker.pause()
        // The result is delivered between the caller's restart and its resume, the point where
        // Android calls onActivityResult.
        caller.restart()
        shadowOf(caller.get()).receiveResult(request, shadowOf(picker.get()).resultCode, shadowOf(picker.get()).resultIntent)
        caller.resume()
        picker.stop().destroy()
        // The caller is laid out so that what the result changed is shown to texts().
        layout(caller.get())
    }

    private fun search(activity: Activity, toolbar: Int, text: String) {
        // Both pickers use the same menuSearch item id in their own toolbars.
        val item = activity.findViewById<Toolbar>(toolbar).menu.findItem(R.id.menuSearch)
        item.expandActionView()
        (item.actionView as SearchView).setQuery(text, false)
        layout(activity)
    }

    private fun layout(activity: Activity, height: Int = 1920) = layout(activity.window.decorView, height)

    private fun layout(root: View, height: Int = 1920) {
        AppRobot.idle()
        // The width is fixed at 1080, and the height defaults to 1920.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, height)
    }

    private fun texts(activity: Activity) = texts(activity.window.decorView)

    /**
     * isShown is false when any ancestor is hidden, so hidden subtrees give nothing. Children are
     * read in index order, which the order assertions rely on.
     */
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Two letter-only words match a person's name, and the list header matches the same pattern,
     * so it is excluded.
     */
    private fun names(activity: Activity) = texts(activity).filter { it.matches(Regex("\\p{L}+ \\p{L}+")) && it != "Lista de ajudantes" }

    private fun waitShown(activity: Activity, text: String) = AppRobot.waitUntil { layout(activity); texts(activity).contains(text) }

    private fun find(v: View, text: String): List<View> = when {
        !v.isShown -> emptyList()
        v is TextView && v.text.toString() == text -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { find(v.getChildAt(it), text) }
        else -> emptyList()
    }

    /** Taps the row or button that holds the text, as a finger on it would. */
    private fun tap(root: View, text: String) {
        // For each matching text, the search climbs parents to the first view with a click
        // listener and taps the first view found that way.
        val target = find(root, text).firstNotNullOfOrNull { found ->
            generateSequence(found) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() }
        } ?: throw AssertionError("nothing to tap with \"$text\"")
        target.performClick()
        AppRobot.idle()
    }

    private fun tap(activity: Activity, text: String) = tap(activity.window.decorView, text)

    /** Server state through its API, with the app's own token. */
    private fun serverGet(path: String) = (URL(server.urlBase + path).openConnection() as HttpURLConnection).run {
        // Server state is read as the logged-in user, and only the response's data member is
        // returned.
        setRequestProperty("Authorization", "Bearer " + TokenStorage(RuntimeEnvironment.getApplication()).getAccessToken())
        JsonParser.parseString(inputStream.reader().readText()).asJsonObject["data"]
    }
}
