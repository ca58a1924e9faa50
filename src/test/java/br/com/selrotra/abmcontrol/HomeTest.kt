/*
 * Checks Home: its tabs per scope, search over the conversation list, the toolbar and FAB
 * destinations, live refresh when another user sends a message, and opening chats and profiles
 * from a row. Server state is seeded through OtherUser, which logs in with its own token and calls
 * the HTTP API with OkHttp, before the app logs in with loginToHome. rowTexts and row look only at
 * laid-out RecyclerView children, so they see what is on screen rather than the whole adapter, and
 * row throws if no row shows the text. waitSubscribed counts the app's logged subscription lines,
 * so a test knows when live messages can arrive.
 */
package br.com.selrotra.abmcontrol

import android.view.View
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import br.com.selrotra.abmcontrol.storage.TripWorkDayStorage
import br.com.selrotra.abmcontrol.ui.activity.antt.CreateTripAnttActivity
import br.com.selrotra.abmcontrol.ui.activity.antt.KeyboardActionAnttActivity
import br.com.selrotra.abmcontrol.ui.activity.chat.ChatActivity
import br.com.selrotra.abmcontrol.ui.activity.contact.ContactActivity
import br.com.selrotra.abmcontrol.ui.activity.group.ProfileGroupActivity
import br.com.selrotra.abmcontrol.ui.activity.profile.ProfileActivity
import br.com.selrotra.abmcontrol.ui.activity.profile.UserProfileActivity
import br.com.selrotra.abmcontrol.ui.activity.workday.CreateTripWorkDayActivity
import br.com.selrotra.abmcontrol.ui.activity.workday.KeyboardActionWorkDayActivity
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import stubserver.StubServer

@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeTest : AppTest() {

    @Test
    fun homeHasATabPerScopeSearchesTheVisibleTabOpensProfileAndTheFabScreensAndRegistersThePush() {
        // A message from another user creates a one-to-one conversation, so Home has two rows:
        // that chat and the group.
        val maria = OtherUser(server, "maria.souza", "chat123")
        maria.send(maria.conversationWith(101), "Oi, João")
        val home = loginToHome("joao.pereira", "abm123")
        val chats = home.findViewById<RecyclerView>(R.id.fragmentChatList)
        // Compared as a set, so the test does not depend on row order.
        AppRobot.waitUntil { rowTexts(chats, R.id.itemChatMainName).toSet() == setOf("Maria Souza", "Equipe Turno A") }

        val tabs = home.findViewById<TabLayout>(R.id.homeTabs)
        assertEquals(View.VISIBLE, tabs.visibility)
        // Tab titles are checked in order: conversations, ANTT, then work day.
        assertEquals(listOf(R.string.tabConversa, R.string.tabANTT, R.string.tabJornadaTrabalho).map { home.getString(it) },
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // the selected tab's title stands out from the bar it sits on
        assertNotEquals(home.getColor(R.color.colorPrimary),
            tabs.tabTextColors!!.getColorForState(intArrayOf(android.R.attr.state_selected), 0))

        val menu = home.findViewById<Toolbar>(R.id.homeToolbar).menu
        val search = menu.findItem(R.id.menuHomeSearch).actionView as SearchView
        // setQuery with submit false filters as typed. "maria" leaves a single row, and clearing
        // the query brings both rows back.
        search.setQuery("maria", false)
        AppRobot.waitUntil { rowTexts(chats, R.id.itemChatMainName) == listOf("Maria Souza") }
        search.setQuery("", false)
        AppRobot.waitUntil { rowTexts(chats, R.id.itemChatMainName).size == 2 }

        // The menu item is handed to onOptionsItemSelected directly, and nextStartedActivity then
        // returns the intent Home started.
        home.onOptionsItemSelected(menu.findItem(R.id.menuHomeProfile))
        assertEquals(ProfileActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        val fab = home.findViewById<View>(R.id.homeFAB)
        // Each tab index is paired with the screen its FAB opens: 0 contacts, 1 a new ANTT trip, 2
        // a new work day. Each nextStartedActivity call consumes one intent, so every assertion
        // sees only the click just made.
        listOf(ContactActivity::class.java, CreateTripAnttActivity::class.java, CreateTripWorkDayActivity::class.java)
            .forEachIndexed { tab, screen ->
                tabs.getTabAt(tab)!!.select()
                fab.performClick()
                assertEquals(screen.name, shadowOf(home).nextStartedActivity.component!!.className)
            }

        // PushNotification stored the device's push registration for this user
        assertEquals("ANDROID", OtherUser(server, "joao.pereira", "abm123").data("GET", "Usuario")["plataforma"].asString)
    }

    @Test
    fun withTripsInProgressTheFabResumesThem() {
        val joao = OtherUser(server, "joao.pereira", "abm123")
        // Seconds since the epoch, the unit the server's timestamp fields take here.
        val now = System.currentTimeMillis() / 1000
        joao.call("POST", "Antt/iniciarViagem", mapOf("idVeiculo" to "11", "idLog" to "7", "tipoRegistroViagem" to "1",
            "sentidoLinha" to "1", "timestampGerado" to "$now", "timezone" to "-03:00"))
        joao.call("POST", "Jornada/iniciar", mapOf("veiculoId" to "13", "timestamp" to "$now"))
        val home = loginToHome("joao.pereira", "abm123")
        // Only the group row is expected, since no one-to-one message was sent for this account.
        AppRobot.waitUntil { rowTexts(home.findViewById(R.id.fragmentChatList), R.id.itemChatMainName) == listOf("Equipe Turno A") }

        val tabs = home.findViewById<TabLayout>(R.id.homeTabs)
        val fab = home.findViewById<View>(R.id.homeFAB)
        tabs.getTabAt(1)!!.select()
        fab.performClick()
        // With a trip already in progress, the ANTT FAB opens the action keyboard instead of the
        // new-trip screen checked in the first test.
        assertEquals(KeyboardActionAnttActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        tabs.getTabAt(2)!!.select()
        fab.performClick()
        assertEquals(KeyboardActionWorkDayActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // the work day's last action is its start (1), kept as 14 for the keyboard
        assertEquals(14, TripWorkDayStorage(home).getWorkDayStorage())
    }

    @Test
    fun aSingleScopeHidesTheTabStripAndTitlesTheScreen() {
        // This account gets no tab strip, and the toolbar instead carries the conversations tab's
        // title.
        val home = loginToHome("maria.souza", "chat123")
        assertEquals(View.GONE, home.findViewById<View>(R.id.homeTabs).visibility)
        assertEquals(home.getString(R.string.tabConversa), home.findViewById<Toolbar>(R.id.homeToolbar).title)
    }

    @Test
    fun aMessageFromAnotherUserRefreshesTheConversationListLive() {
        val first = loginToHome("joao.pereira", "abm123")
        AppRobot.waitUntil { rowTexts(first.findViewById(R.id.fragmentChatList), R.id.itemChatMainName) == listOf("Equipe Turno A") }
        // The screen turned: Home is recreated, and the pager restores its tabs' fragments.
        val home = AppRobot.recreate(first)
        val chats = home.findViewById<RecyclerView>(R.id.fragmentChatList)
        AppRobot.waitUntil { rowTexts(chats, R.id.itemChatMainName) == listOf("Equipe Turno A") }
        // times = 2 because the log count also includes the subscription made before recreation.
        waitSubscribed("/chat/101/#", times = 2)
        // A search cleared before the message comes leaves the list following its refreshes.
        val search = home.findViewById<Toolbar>(R.id.homeToolbar).menu.findItem(R.id.menuHomeSearch).actionView as SearchView
        // A query set and cleared before the message arrives; the last-message column must still
        // update afterwards.
        search.setQuery("equipe", false)
        search.setQuery("", false)

        // The other user sends to conversation "1" directly, and the refreshed row shows that text
        // as its last message.
        OtherUser(server, "carlos.lima", "carlos123").send("1", "Chegando em 10 minutos")
        AppRobot.waitUntil { rowTexts(chats, R.id.itemChatMainLastMessage) == listOf("Chegando em 10 minutos") }
    }

    @Test
    fun theConversationsTabOpensAChatAndTheUserOrGroupProfile() {
        val joao = OtherUser(server, "joao.pereira", "abm123")
        joao.send(joao.conversationWith(102), "Bom dia, Maria")
        // Logged in as the recipient this time, so the one-to-one row is named after the sender.
        val home = loginToHome("maria.souza", "chat123")
        val chats = home.findViewById<RecyclerView>(R.id.fragmentChatList)
        AppRobot.waitUntil { rowTexts(chats, R.id.itemChatMainName).toSet() == setOf("João Pereira", "Equipe Turno A") }

        // Tapping a row's avatar opens a profile: a user profile for a person, the group profile
        // for a group. Tapping the row itself opens the chat.
        row(chats, "João Pereira").findViewById<View>(R.id.itemChatMainImage).performClick()
        assertEquals(UserProfileActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        row(chats, "Equipe Turno A").findViewById<View>(R.id.itemChatMainImage).performClick()
        assertEquals(ProfileGroupActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        row(chats, "João Pereira").performClick()
        val chat = AppRobot.next(home)
        assertEquals(ChatActivity::class.java, chat.javaClass)
        assertEquals("João Pereira", chat.findViewById<TextView>(R.id.chatTitle).text.toString())
        // The chat's list must hold exactly the one message sent.
        AppRobot.waitUntil { rowTexts(chat.findViewById(R.id.chatList), R.id.itemChatMessage) == listOf("Bom dia, Maria") }
    }

    @Test
    fun aNewAccountSeesTheEmptyConversationList() {
        val home = loginToHome("ana.costa", "ana123")
        // An account with no conversations shows the empty view, and the adapter holds zero items.
        AppRobot.waitUntil { home.findViewById<View>(R.id.fragmentChatEmptyList).visibility == View.VISIBLE }
        assertEquals(0, home.findViewById<RecyclerView>(R.id.fragmentChatList).adapter!!.itemCount)
    }
}

/** The texts of one view id in the list's laid-out rows, in adapter order. */
fun rowTexts(list: RecyclerView, id: Int): List<String> =
    (0 until list.childCount).map { list.getChildAt(it) }
        .sortedBy { list.getChildAdapterPosition(it) }
        .mapNotNull { it.findViewById<TextView>(id)?.text?.toString() }

/** The laid-out row of the list that shows the text. */
fun row(list: RecyclerView, text: String): View =
    (0 until list.childCount).map { list.getChildAt(it) }.first { row ->
        (row as? android.view.ViewGroup)?.let { group -> findText(group, text) } ?: false
    }

/**
 * A depth-first search that matches whole text only. Since row casts each child to ViewGroup
 * first, a row that is itself a bare TextView never matches.
 */
private fun findText(view: View, text: String): Boolean = when (view) {
    is TextView -> view.text.toString() == text
    is android.view.ViewGroup -> (0 until view.childCount).any { findText(view.getChildAt(it), text) }
    else -> false
}

/** Waits until the app's MQTT clients have subscribed to the topic that many times (the app logs each). */
fun waitSubscribed(topic: String, times: Int = 1) =
    AppRobot.waitUntil { ShadowLog.getLogsForTag("HUSS").count { it.msg == "Inscrito no Topico $topic" } >= times }

/** Another user of the stub server, acting through its HTTP API as that user's own app would. */
class OtherUser(server: StubServer, username: String, password: String) {

    /**
     * Every request path is appended to this base as it stands.
     */
    private val base = server.urlBase
    /**
     * Null only while init's token request runs, so that request is sent without an Authorization
     * header.
     */
    private var token: String? = null

    init {
        // A password-grant login. Any status other than 200 fails the assertion inside call, so
        // wrong credentials stop the test here.
        token = call("POST", "Token", mapOf("grant_type" to "password", "username" to username, "password" to password))["access_token"].asString
    }

    fun call(method: String, path: String, form: Map<String, String>? = null): JsonObject {
        // A null form sends no body, as the GETs need; a map becomes a URL-encoded form body.
        val body = form?.let { FormBody.Builder().apply { it.forEach { (k, v) -> add(k, v) } }.build() }
        val request = Request.Builder().url(base + path).method(method, body)
        token?.let { request.header("Authorization", "Bearer $it") }
        // A new client is made for each call, and use closes the response. The body is parsed
        // before the status check, so a failed assertion shows the server's JSON as its message. A
        // body that is not JSON throws from the parser first.
        OkHttpClient().newCall(request.build()).execute().use { response ->
            val json = JsonParser.parseString(response.body!!.string()).asJsonObject
            assertEquals(json.toString(), 200, response.code)
            return json
        }
    }

    /**
     * Unwraps the "data" object of a successful response.
     */
    fun data(method: String, path: String, form: Map<String, String>? = null): JsonObject = call(method, path, form)["data"].asJsonObject

    /** The id of the one-to-one conversation with that user, started if there is none. */
    fun conversationWith(userId: Int): String = data("GET", "Conversa/iniciar?idContato=$userId")["id"].asString

    /**
     * The timestamp defaults to the current time in seconds, and every text sent this way carries
     * tipo "3".
     */
    fun send(conversationId: String, text: String, timestamp: Long = System.currentTimeMillis() / 1000) {
        call("POST", "Conversa/enviar", mapOf("idConversa" to conversationId, "timestamp" to "$timestamp", "tipo" to "3", "texto" to text))
    }

    /** Newest first. */
    fun messages(conversationId: String) = data("GET", "Conversa/mensagens?id=$conversationId&limit=500")["mensagens"].asJsonArray
}
