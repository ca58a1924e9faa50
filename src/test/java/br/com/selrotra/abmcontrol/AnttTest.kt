/*
 * Robolectric tests that drive the trip screens end to end against a server. Each test logs in,
 * moves through Home, the create screen and the action keyboard by tapping views, then checks both
 * what the screens show and what the server recorded. Activity lifecycles are stepped by hand
 * through the controllers, and every screen change goes through openFromFab and back. Requests run
 * while LoadingDialog shows, so waitQueueIdle or waitUntil must pass before results are asserted.
 * Direct form posts to the server act as another session of a user.
 */
package br.com.selrotra.abmcontrol

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.selrotra.abmcontrol.UiSteps.serverGet
import br.com.selrotra.abmcontrol.extension.formateTimestampForDateHour
import br.com.selrotra.abmcontrol.storage.RequestPendingStorage
import br.com.selrotra.abmcontrol.storage.TokenStorage
import br.com.selrotra.abmcontrol.storage.TripInProgressAnttStorage
import br.com.selrotra.abmcontrol.ui.activity.antt.CreateTripAnttActivity
import br.com.selrotra.abmcontrol.ui.activity.antt.KeyboardActionAnttActivity
import br.com.selrotra.abmcontrol.ui.dialog.DialogSelectVehicle
import br.com.selrotra.abmcontrol.ui.dialog.LoadingDialog
import br.com.selrotra.abmcontrol.ui.dialog.RangeTimePickerDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar

class AnttTest : AppTest() {

    @Test
    fun startRegularTripWithDateHourFromHomeFab() {
        val home = loginToHome("joao.pereira", "abm123")
        val create = openFromFab(home, tab = 1)
        assertEquals(CreateTripAnttActivity::class.java, create.javaClass)

        // Nothing filled in: the three fields are marked red together, with one alert.
        click(create, R.id.createTripButtonStartTrip)
        // Each divider's background must be a plain ColorDrawable for the cast to hold, and its
        // colour must equal errorForm.
        listOf(R.id.createTripDividerVehicle, R.id.createTripDividerDateHourStartTrip, R.id.createTripDividerIdentifyLine).forEach {
            assertEquals(create.getColor(R.color.errorForm), (create.findViewById<View>(it).background as ColorDrawable).color)
        }
        // The alert is searched for among the shown TextViews of the whole window, and waitUntil
        // retries until it appears.
        AppRobot.waitUntil { texts(create.window.decorView).count { it == create.getString(R.string.mensagemPreenchaFormulario) } == 1 }

        pickVehicle(create, 1)
        assertEquals("Ônibus 1102 - BRA2E19", textOf(create, R.id.createTripVehicleSelected))

        // The date, then the hour (tomorrow at 09:30).
        click(create, R.id.createTripLayoutSelectDate)
        // Tomorrow keeps the time clear of the picker's lower limit, which applies only to today.
        // The seconds are zeroed to match what the screen stores.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            datePicker.updateDate(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DAY_OF_MONTH])
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Lets the time picker, opened from the date callback, appear before it is fetched.
        AppRobot.idle()
        (ShadowDialog.getLatestDialog() as RangeTimePickerDialog).apply {
            updateTime(9, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // day still holds the current milliseconds, but dividing by 1000 drops them, so start
        // equals the whole-second value the screen keeps.
        val start = day.timeInMillis / 1000
        assertEquals(start.formateTimestampForDateHour(), textOf(create, R.id.createTripDateSelected))

        type(create, R.id.createTripEditIdentifyLine, "4521")
        click(create, R.id.createTripLineDirectionBack)
        click(create, R.id.createTripButtonStartTrip)
        // Waits for the create screen to finish itself before stepping the lifecycle back to Home.
        AppRobot.waitUntil { create.isFinishing }
        back(create, home)

        // The newest trip is at index 0 of the server's list.
        val trip = serverTrips(home).getJSONObject(0)
        // Four integer fields are checked as one list, so a failure shows all of them side by
        // side.
        assertEquals(listOf(7, 1, 0, 12), listOf("idLog", "tipoRegistroViagem", "sentidoLinha", "idVeiculo").map { trip.getInt(it) })
        assertEquals("4521", trip.getString("identificacaoLinha"))
        assertEquals(start, trip.getLong("timestampInicioViagem"))
        // The id kept locally must equal the one the server assigned.
        assertEquals(trip.getString("id"), TripInProgressAnttStorage(home).getIdTripInProgress())

        // With a trip in progress the FAB opens the action keyboard.
        assertEquals(KeyboardActionAnttActivity::class.java, openFromFab(home, tab = 1).javaClass)
    }

    @Test
    fun stopReasonsAndEndAreStoredPendingShownAndSentOnTheNextRequest() {
        val home = loginToHome("ana.costa", "ana123")
        startCharteredTranshipment(home)
        val started = serverTrips(home).getJSONObject(0)
        assertEquals(listOf(8, 3), listOf(started.getInt("idLog"), started.getInt("tipoRegistroViagem")))
        // The authorization is the text startCharteredTranshipment typed into the line field.
        assertEquals("LIC-77", started.getString("autorizacaoViagem"))

        var keyboard = openFromFab(home, tab = 1)
        // Position 4 in the action list; the server later lists this stop under code 4.
        tapAction(keyboard, 4)
        // The keyboard finishes right after the tap, before anything is sent.
        assertTrue(keyboard.isFinishing)
        // The stop waits in storage, with exactly one request pending while the keyboard is still
        // open.
        assertEquals(1, RequestPendingStorage(keyboard).quantityRequestPending())
        back(keyboard, home)
        // Home's next request (the timeline, on its return) sends the stored stop first.
        AppRobot.waitUntil { RequestPendingStorage(home).quantityRequestPending() == 0 }
        AppRobot.waitUntil { "Parada para fiscalização" in screenTexts(home) }
        // The start comes first, then the stop, in the order they happened.
        assertEquals(listOf("inicio", "4"), serverActions(home))

        keyboard = openFromFab(home, tab = 1)
        // Position 11 ends the trip, as the checks below show.
        tapAction(keyboard, 11)
        // The local trip is cleared at the tap, before the end reaches the server.
        assertFalse(TripInProgressAnttStorage(keyboard).hasTripInProgress())
        back(keyboard, home)
        AppRobot.waitUntil { RequestPendingStorage(home).quantityRequestPending() == 0 }
        assertEquals(listOf("inicio", "4", "fim"), serverActions(home))
        assertTrue(serverTrips(home).getJSONObject(0).getBoolean("finalizada"))
        AppRobot.waitUntil { "Final da viagem" in screenTexts(home) }
        // With no trip in progress, the FAB opens the create screen again.
        assertEquals(CreateTripAnttActivity::class.java, openFromFab(home, tab = 1).javaClass)
    }

    @Test
    fun timelineShowsServerTripsWithActionsEmptyStateAndSearch() {
        val home = loginToHome("ana.costa", "ana123")
        home.findViewById<TabLayout>(R.id.homeTabs).getTabAt(1)!!.select()
        val empty = home.findViewById<View>(R.id.fragmentAnttEmptyList)
        // With no trips yet the empty view shows; waitUntil allows for the load to finish.
        AppRobot.waitUntil { empty.isShown }

        // Two trips recorded by the server (as from another session of the same user).
        serverTrip(home, vehicle = 11, stop = 4)
        // Stop codes 0 and 4 give different action labels, which the search below tells apart.
        serverTrip(home, vehicle = 13, stop = 0)
        // Leaving the tab and selecting it again makes Home load the timeline anew, picking up the
        // trips just posted.
        home.findViewById<TabLayout>(R.id.homeTabs).getTabAt(0)!!.select()
        home.findViewById<TabLayout>(R.id.homeTabs).getTabAt(1)!!.select()
        AppRobot.waitUntil { screenTexts(home).containsAll(listOf("Ônibus 1101 - ABC1D23", "Caminhão 2201 - QWE4F56")) }
        assertTrue(!empty.isShown)
        // Each trip shows its start, its stop and its end as separate entries.
        assertTrue(screenTexts(home).containsAll(listOf("Início da viagem", "Parada para fiscalização", "Parada programada", "Final da viagem")))

        val search = home.findViewById<androidx.appcompat.widget.Toolbar>(R.id.homeToolbar).menu.findItem(R.id.menuHomeSearch)
        (search.actionView as android.widget.SearchView).setQuery("fiscaliza", false)
        // With submit false the list still filters, so it reacts to text changes. Only the bus
        // trip has an action matching the query.
        AppRobot.waitUntil { "Caminhão 2201 - QWE4F56" !in screenTexts(home) }
        assertTrue("Ônibus 1101 - ABC1D23" in screenTexts(home))
        (search.actionView as android.widget.SearchView).setQuery("", false)
        // Clearing the query brings back the full list.
        AppRobot.waitUntil { "Caminhão 2201 - QWE4F56" in screenTexts(home) }
    }

    @Test
    fun withoutNetworkActionsWaitAndAreSentInOrderOnceItIsBack() {
        val home = loginToHome("joao.pereira", "abm123")
        startCharteredTranshipment(home)
        // From here on, requests cannot reach the server.
        network(false)

        var keyboard = openFromFab(home, tab = 1)
        tapAction(keyboard, 2)
        back(keyboard, home)
        // Home's timeline request answers semConexao: an alert, the lists reset from storage.
        AppRobot.waitUntil { home.getString(R.string.semConexao) in texts(home.window.decorView) }
        // The stop appears at once from local storage, even though nothing was sent.
        AppRobot.waitUntil { "Solicitação do motorista" in screenTexts(home) }
        keyboard = openFromFab(home, tab = 1)
        tapAction(keyboard, 11)
        back(keyboard, home)
        AppRobot.waitUntil { "Final da viagem" in screenTexts(home) }
        // Both the stop and the end are queued, in that order.
        assertEquals(2, RequestPendingStorage(home).quantityRequestPending())
        // The server still has only the start.
        assertEquals(listOf("inicio"), serverActions(home))

        network(true)
        // Switching tabs makes Home send a request, which first flushes the queue.
        home.findViewById<TabLayout>(R.id.homeTabs).getTabAt(0)!!.select()
        AppRobot.waitUntil { RequestPendingStorage(home).quantityRequestPending() == 0 }
        // The actions are sent in the order they were tapped.
        assertEquals(listOf("inicio", "2", "fim"), serverActions(home))
    }

    @Test
    fun startRefusesAVehicleInUseAndAnHourBeforeNowToday() {
        // João is on a trip with vehicle 11, started from his own session.
        serverPost(serverLogin("joao.pereira", "abm123"), "Antt/iniciarViagem",
            "idLog=8&tipoRegistroViagem=1&sentidoLinha=1&timestampGerado=${System.currentTimeMillis() / 1000}&idVeiculo=11&timezone=UTC&autorizacaoViagem=L1")
        // Ana then tries the same vehicle from her own session.
        val home = loginToHome("ana.costa", "ana123")
        val create = openFromFab(home, tab = 1)
        val noVehicle = textOf(create, R.id.createTripVehicleSelected)
        // Position 0 is the vehicle João's trip uses, so picking it is refused.
        pickVehicle(create, 0)
        val dialog = ShadowDialog.getLatestDialog()
        // The selection dialog stays open and shows who holds the vehicle.
        assertTrue(dialog.isShowing)
        assertEquals("Veículo em uso por João Pereira", dialog.findViewById<TextView>(R.id.dialogSelectVehicleMessageAlert).text.toString())
        dialog.findViewById<View>(R.id.dialogSelectVehicleButtonCancel).performClick()
        // Cancelling leaves the previous text, so no vehicle was set.
        assertEquals(noVehicle, textOf(create, R.id.createTripVehicleSelected))

        // Today: an hour before now is refused with a toast and the picker keeps the current time.
        val now = Calendar.getInstance()
        click(create, R.id.createTripLayoutSelectDate)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the time picker open from the date callback before it is read.
        AppRobot.idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            // One hour back, clamped at 0 so the test still runs during the midnight hour.
            updateTime(maxOf(now[Calendar.HOUR_OF_DAY] - 1, 0), 0)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // At exactly 00:00, the picked 00:00 equals now and is not refused, so the toast is
        // checked only otherwise.
        if (now[Calendar.HOUR_OF_DAY] > 0 || now[Calendar.MINUTE] > 0)
            assertEquals(create.getString(R.string.mensagemHoraMinimaPermitidaViagemANTT), ShadowToast.getTextOfLatestToast())
        // Either now or one minute later is accepted, since the screen reads the clock after now
        // was taken and the minute may turn in between.
        val shown = listOf(0L, 60L).map { (now.timeInMillis / 1000 + it).formateTimestampForDateHour() }
        assertTrue(textOf(create, R.id.createTripDateSelected) in shown)
    }

    @Test
    fun actionsForATripEndedElsewhereAreDroppedAndTheRequestStillGoes() {
        val home = loginToHome("ana.costa", "ana123")
        startCharteredTranshipment(home)
        // Read before going offline; the same id is used to end the trip from the other session.
        val tripId = TripInProgressAnttStorage(home).getIdTripInProgress()
        network(false)
        val keyboard = openFromFab(home, tab = 1)
        // The stop at position 3 waits in the queue while offline.
        tapAction(keyboard, 3)
        back(keyboard, home)
        // Meanwhile the trip is ended from another session of the same user.
        serverPost(serverLogin("ana.costa", "ana123"), "Antt/finalizarViagem", "idViagem=$tripId&timestampGerado=${System.currentTimeMillis() / 1000}")

        network(true)
        home.findViewById<TabLayout>(R.id.homeTabs).getTabAt(0)!!.select()
        // Waits until the queue has drained and the local trip is cleared as well.
        AppRobot.waitUntil { RequestPendingStorage(home).quantityRequestPending() == 0 && !TripInProgressAnttStorage(home).hasTripInProgress() }
        // The queued stop never reached the server, yet the queue still emptied.
        assertEquals(listOf("inicio", "fim"), serverActions(home))
        assertEquals(CreateTripAnttActivity::class.java, openFromFab(home, tab = 1).javaClass)
    }

    // ---------------------------------------------------------------- helpers

    private fun controller(activity: Activity) = AppRobot.controllers.getValue(activity)

    /** Selects the tab as a user would, waits for Home's requests, taps the FAB; Home pauses for the new screen. */
    private fun openFromFab(home: Activity, tab: Int): Activity {
        home.findViewById<TabLayout>(R.id.homeTabs).getTabAt(tab)!!.select()
        waitQueueIdle()
        home.findViewById<FloatingActionButton>(R.id.homeFAB).performClick()
        // Home is paused before the new activity is taken and stopped after it, the order Android
        // uses when a screen opens over another.
        controller(home).pause()
        return AppRobot.next(home).also { controller(home).stop() }
    }

    /** The screen has finished: Android resumes the one below it. */
    private fun back(from: Activity, to: Activity) {
        // Pause, then the lower screen restarts and resumes, then the finished one stops and is
        // destroyed.
        controller(from).pause()
        controller(to).restart().resume()
        controller(from).stop().destroy()
        // Home's return fires requests, and waiting here keeps the next step from racing them.
        waitQueueIdle()
    }

    /**
     * Idle means no LoadingDialog is showing; a dismissed one still in the list does not count.
     */
    private fun waitQueueIdle() = AppRobot.waitUntil { ShadowDialog.getShownDialogs().none { it is LoadingDialog && it.isShowing } }

    private fun pickVehicle(create: Activity, position: Int) {
        click(create, R.id.createTripLayoutSelectCar)
        // Polls until the newest dialog is the vehicle picker and showing, since it may not open
        // at once.
        AppRobot.waitUntil { ShadowDialog.getLatestDialog() is DialogSelectVehicle && ShadowDialog.getLatestDialog().isShowing }
        val dialog = ShadowDialog.getLatestDialog()
        // Laying out the window gives the list its view holders. An unlaid list returns null for
        // the position, and the !! below throws.
        layout(dialog.window!!.decorView)
        dialog.findViewById<RecyclerView>(R.id.dialogSelectVehicleRecyclerView)
            .findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    private fun textOf(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun layout(view: View) {
        // Exactly 1080 by 1920 pixels, so the layout does not depend on the test device's
        // configuration.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    /**
     * Collects the text of every shown TextView, including buttons and edit fields since they
     * extend TextView. Hidden ones are skipped.
     */
    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> if (view.isShown) listOf(view.text.toString()) else emptyList()
        else -> emptyList()
    }

    /** Chartered trip (no date), started with "start transhipment". */
    private fun startCharteredTranshipment(home: Activity) {
        val create = openFromFab(home, tab = 1)
        // In chartered mode no date is picked, only the vehicle and the line field.
        click(create, R.id.createTripChartered)
        pickVehicle(create, 0)
        type(create, R.id.createTripEditIdentifyLine, "LIC-77")
        click(create, R.id.createTripButtonStartTranshipment)
        AppRobot.waitUntil { create.isFinishing }
        back(create, home)
    }

    private fun tapAction(keyboard: Activity, position: Int) {
        val list = keyboard.findViewById<RecyclerView>(R.id.keyboardActionAnttListView)
        // Scrolls first so a far position such as 11 gets a view holder once the window is laid
        // out.
        list.scrollToPosition(position)
        layout(keyboard.window.decorView)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun screenTexts(activity: Activity): List<String> {
        // Lays out first so rows added since the last pass are attached and their texts counted.
        layout(activity.window.decorView)
        return texts(activity.window.decorView)
    }

    /** The newest trip's actions on the server: "inicio", "fim" or the stop code. */
    private fun serverActions(activity: Activity): List<String> {
        val actions = serverTrips(activity).getJSONObject(0).getJSONArray("acao")
        return (0 until actions.length()).map { actions.getJSONObject(it) }
            .map { if (it.getBoolean("inicio")) "inicio" else if (it.getBoolean("fim")) "fim" else it.getInt("codigoMotivoParada").toString() }
    }

    /** A finished chartered trip with one stop, recorded through the server's own endpoints. */
    private fun serverTrip(context: Context, vehicle: Int, stop: Int) {
        val now = System.currentTimeMillis() / 1000
        // The three steps are 60 seconds apart, and the authorization text is L followed by the
        // vehicle number, as in L11.
        val trip = serverPost(token(context), "Antt/iniciarViagem", "idLog=8&tipoRegistroViagem=1&sentidoLinha=1&timestampGerado=$now&idVeiculo=$vehicle&timezone=UTC&autorizacaoViagem=L$vehicle")
        serverPost(token(context), "Antt/enviarParada", "idViagem=${trip.getString("id")}&timestampGerado=${now + 60}&idMotivoParada=$stop")
        serverPost(token(context), "Antt/finalizarViagem", "idViagem=${trip.getString("id")}&timestampGerado=${now + 120}")
    }

    /** A form POST to the server, as another session of the user would make it (token null: Token itself). */
    private fun serverPost(token: String?, path: String, form: String): JSONObject {
        val connection = URL(server.urlBase + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use { it.write(form.toByteArray()) }
        // Replies wrap their payload in data; the Token reply has none, so the whole object is
        // returned.
        return JSONObject(connection.inputStream.reader().readText()).let { it.optJSONObject("data") ?: it }
    }

    /**
     * Uses the app's stored token, so these posts act as the logged-in user.
     */
    private fun token(context: Context) = TokenStorage(context).getAccessToken()

    /**
     * Gets a token for any user without touching the app's stored one.
     */
    private fun serverLogin(user: String, password: String) =
        serverPost(null, "Token", "grant_type=password&username=$user&password=$password").getString("access_token")

    /** The user's trips as the server holds them (GET Antt with the app's token). */
    private fun serverTrips(activity: Activity): JSONArray = serverGet(activity, "Antt").getJSONArray("data")
}
