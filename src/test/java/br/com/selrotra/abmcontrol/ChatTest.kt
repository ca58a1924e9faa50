/*
 * Drives the chat screens end to end: each test logs in through AppTest's loginToHome, reaches a
 * ChatActivity from Home or the contacts screen, and has other accounts act on the stub server
 * through OtherUser while AppRobot.waitUntil runs the main looper until the screen or the server
 * shows the result. Photos go through pickPhoto, which answers the permission request and the
 * camera/gallery dialog and returns the intent the app started; the test then hands that intent a
 * generated PNG. The helpers at the end build noon timestamps in seconds, the dd/MM/yyyy labels
 * the app shows, and the 40x30 PNG that later checks compare against.
 */
package br.com.selrotra.abmcontrol

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.selrotra.abmcontrol.ui.activity.chat.ChatActivity
import br.com.selrotra.abmcontrol.ui.activity.home.HomeActivity
import br.com.selrotra.abmcontrol.ui.dialog.DialogImageView
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Date

/**
 * NATIVE graphics draws real bitmaps, which the repeated screen draws and the 40-pixel group photo
 * check rely on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ChatTest : AppTest() {

    @Test
    fun aChatPagesItsMessagesWithDateHeadersAndSendsTextAndAGalleryPhotoThatOpensFullSize() {
        val joao = OtherUser(server, "joao.pereira", "abm123")
        val id = joao.conversationWith(102)
        // Messages 1 to 52 get two days ago at noon plus their index in seconds, and 53 to 55 get
        // yesterday at noon plus theirs, so message 53 is the first of a new day.
        val twoDaysAgo = noon(-2)
        val yesterday = noon(-1)
        (1..55).forEach { joao.send(id, "Mensagem $it", if (it < 53) twoDaysAgo + it else yesterday + it) }

        val chat = openChat(loginToHome("maria.souza", "chat123"), "João Pereira")
        val list = chat.findViewById<RecyclerView>(R.id.chatList)
        // Fifty rows ending with Mensagem 55 means the first page holds messages 6 to 55 and the
        // older ones are not loaded yet.
        AppRobot.waitUntil { list.adapter!!.itemCount == 50 && rowTexts(list, R.id.itemChatMessage).lastOrNull() == "Mensagem 55" }
        // a date band above the first message of each day
        assertTrue(headerAbove(list, "Mensagem 53"))
        assertFalse(headerAbove(list, "Mensagem 54"))
        // Each message's dataLabel is its own day, so 53 carries yesterday and 52 carries two days
        // ago.
        assertEquals(label(yesterday), chat.listMessages.first { it.texto == "Mensagem 53" }.dataLabel)
        assertEquals(label(twoDaysAgo), chat.listMessages.first { it.texto == "Mensagem 52" }.dataLabel)
        // a device draws the screen again and again
        val screen = chat.window.decorView
        // Two full draws at screen size run the list's row decorations again before live messages
        // arrive.
        repeat(2) { screen.draw(Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888))) }

        // two live messages, then the older page: each message once
        waitSubscribed("/chat/102/$id")
        joao.send(id, "Ao vivo 1")
        joao.send(id, "Ao vivo 2")
        // 50 paged rows plus the 2 live ones.
        AppRobot.waitUntil { list.adapter!!.itemCount == 52 }
        // Scrolling far past the top asks for the older page; 57 is 55 stored messages plus the 2
        // live ones.
        list.scrollBy(0, -100000)
        AppRobot.waitUntil { list.adapter!!.itemCount >= 57 }
        // The exact list, oldest first, shows no message was added twice by the live feed and the
        // older page.
        assertEquals((1..55).map { "Mensagem $it" } + listOf("Ao vivo 1", "Ao vivo 2"), chat.listMessages.map { it.texto })

        type(chat, R.id.chatEditMessage, "Até já")
        chat.findViewById<View>(R.id.chatButtonSend).performClick()
        AppRobot.waitUntil { rowTexts(list, R.id.itemChatMessage).last() == "Até já" }
        // Index 0 of João's view of the conversation must be the text just sent.
        AppRobot.waitUntil { joao.messages(id)[0].asJsonObject["texto"].asString == "Até já" }

        val pick = pickPhoto(chat, R.id.dialogCameraBtnGallery)
        assertEquals(Intent.ACTION_PICK, pick.action)
        val photo = Uri.parse("content://media/external/images/media/7")
        // The app reads the picked photo through the content resolver, so the PNG bytes are
        // registered under that uri first.
        shadowOf(chat.contentResolver).registerInputStream(photo, png().inputStream())
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, Intent().setData(photo))
        AppRobot.waitUntil { lastRow(list).findViewById<View>(R.id.itemChatImage).visibility == View.VISIBLE }
        val sent = joao.messages(id)[0].asJsonObject
        // A photo message is stored with tipo 1 and an image URL that must serve a real PNG.
        assertEquals(1, sent["tipo"].asInt)
        assertTrue(isPng(sent["image"].asString))

        lastRow(list).performClick()
        // The dialog fragment is added by a transaction that runs on the looper, hence the wait.
        AppRobot.waitUntil { chat.supportFragmentManager.fragments.any { it is DialogImageView } }
        val full = chat.supportFragmentManager.fragments.filterIsInstance<DialogImageView>().single()
        assertTrue(full.dialog!!.isShowing)
        // The full-size view opens the same URL the server stored for the photo.
        assertEquals(sent["image"].asString, full.requireArguments().getString("url"))
        full.dismiss()

        // A camera photo still arrives when the screen was recreated while the camera was open.
        val count = joao.messages(id).size()
        val camera = pickPhoto(chat, R.id.dialogCameraBtnCamera)
        // The camera result goes to the recreated activity, so the output uri chosen before
        // recreation must still be known to it.
        val again = AppRobot.recreate(chat)
        shadowOf(again.contentResolver).registerInputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!, png().inputStream())
        shadowOf(again).receiveResult(camera, Activity.RESULT_OK, null)
        AppRobot.waitUntil { joao.messages(id).size() == count + 1 }
        assertTrue(isPng(joao.messages(id)[0].asJsonObject["image"].asString))
    }

    @Test
    fun aMessageTypedWhileTheConversationCannotStartStaysInTheField() {
        // The network goes off before Carlos is tapped, so the conversation cannot be started; the
        // typed text must stay and nothing is listed.
        val chat = chatWithCarlosAsJoao { network(false) }
        type(chat, R.id.chatEditMessage, "Já estou a caminho")
        chat.findViewById<View>(R.id.chatButtonSend).performClick()
        assertEquals("Já estou a caminho", chat.findViewById<TextView>(R.id.chatEditMessage).text.toString())
        assertTrue(chat.listMessages.isEmpty())
    }

    @Test
    fun aContactWithoutAConversationStartsOneAndTakesACameraPhoto() {
        val chat = chatWithCarlosAsJoao()
        assertEquals("Carlos Lima", chat.findViewById<TextView>(R.id.chatTitle).text.toString())

        val joao = OtherUser(server, "joao.pereira", "abm123")
        // Waits until the server lists a conversation with Carlos for João before the photo is
        // sent.
        AppRobot.waitUntil { joao.call("GET", "Conversa/inicial")["data"].asJsonArray.any { it.asJsonObject["nome"].asString == "Carlos Lima" } }
        val camera = pickPhoto(chat, R.id.dialogCameraBtnCamera)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // the camera writes the photo where the app asked
        shadowOf(chat.contentResolver).registerInputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!, png().inputStream())
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null)

        val carlos = OtherUser(server, "carlos.lima", "carlos123")
        AppRobot.waitUntil { carlos.call("GET", "Conversa/inicial")["data"].asJsonArray.any { it.asJsonObject["nome"].asString == "João Pereira" } }
        val conversation = carlos.call("GET", "Conversa/inicial")["data"].asJsonArray.map { it.asJsonObject }.first { it["nome"].asString == "João Pereira" }
        // tipoUltimaMensagem 1 shows the conversation's last message is the camera photo.
        assertEquals(1, conversation["tipoUltimaMensagem"].asInt)
        assertTrue(isPng(carlos.messages(conversation["id"].asString)[0].asJsonObject["image"].asString))
    }

    @Test
    fun aGroupChatRefreshesTheGroupNameAndPhoto() {
        val home = loginToHome("maria.souza", "chat123")
        val chats = home.findViewById<RecyclerView>(R.id.fragmentChatList)
        AppRobot.waitUntil { rowTexts(chats, R.id.itemChatMainName) == listOf("Equipe Turno A") }
        val joao = OtherUser(server, "joao.pereira", "abm123")
        joao.call("PUT", "Conversa/nomeGrupo", mapOf("idGrupo" to "1", "nome" to "Equipe Turno B"))
        joao.call("POST", "Conversa/fotoGrupo", mapOf("idGrupo" to "1", "base64" to Base64.getEncoder().encodeToString(png())))

        val chat = openChat(home, "Equipe Turno A")
        AppRobot.waitUntil { chat.findViewById<TextView>(R.id.chatTitle).text.toString() == "Equipe Turno B" }
        // png() is 40 pixels wide, so a 40-wide bitmap means the uploaded group photo replaced the
        // old one.
        AppRobot.waitUntil { (chat.findViewById<ImageView>(R.id.chatImageProfile).drawable as? BitmapDrawable)?.bitmap?.width == 40 }
    }

    @Test
    fun messagesFromAnotherUserAppearLiveUntilTheChatIsLeft() {
        val home = loginToHome("maria.souza", "chat123")
        val chat = openChat(home, "Equipe Turno A")
        val list = chat.findViewById<RecyclerView>(R.id.chatList)
        // Conversation 1 is the group Equipe Turno A; the chat must be listening on its topic
        // before João sends.
        waitSubscribed("/chat/102/1")
        val joao = OtherUser(server, "joao.pereira", "abm123")
        joao.send("1", "Saindo agora")
        AppRobot.waitUntil { rowTexts(list, R.id.itemChatMessage) == listOf("Saindo agora") }
        assertEquals("João Pereira", rowTexts(list, R.id.itemChatOrigemDescription).single())

        chat.findViewById<View>(R.id.chatButtonBack).performClick()
        // The chat's controller is paused as leaving the screen would, so it stops taking live
        // messages.
        AppRobot.controllers[chat]!!.pause()
        val back = AppRobot.next(chat) as HomeActivity
        val chats = back.findViewById<RecyclerView>(R.id.fragmentChatList)
        joao.send("1", "Chegou?")
        // Home still hears it and refreshes; the chat that was left no longer does
        AppRobot.waitUntil { rowTexts(chats, R.id.itemChatMainLastMessage) == listOf("Chegou?") }
        // The chat that was left still holds only the message sent while it was open.
        assertEquals(listOf("Saindo agora"), chat.listMessages.map { it.texto })
    }

    private fun openChat(home: Activity, name: String): ChatActivity {
        val chats = home.findViewById<RecyclerView>(R.id.fragmentChatList)
        // The chat list fills from the server after Home opens, so the row is awaited before it is
        // tapped.
        AppRobot.waitUntil { rowTexts(chats, R.id.itemChatMainName).contains(name) }
        row(chats, name).performClick()
        return AppRobot.next(home) as ChatActivity
    }

    /** Logged in as João: Home's FAB, the contacts screen, then Carlos Lima, who has no conversation with him yet. */
    private fun chatWithCarlosAsJoao(beforeTap: () -> Unit = {}): ChatActivity {
        val home = loginToHome("joao.pereira", "abm123")
        AppRobot.waitUntil { rowTexts(home.findViewById(R.id.fragmentChatList), R.id.itemChatMainName) == listOf("Equipe Turno A") }
        home.findViewById<View>(R.id.homeFAB).performClick()
        val contacts = AppRobot.next(home)
        AppRobot.waitUntil { rowTexts(contacts.findViewById(R.id.contactListContact), R.id.itemContactName).contains("Carlos Lima") }
        beforeTap()
        row(contacts.findViewById(R.id.contactListContact), "Carlos Lima").performClick()
        return AppRobot.next(contacts) as ChatActivity
    }

    /** The send button with no text, the permissions allowed, then camera or gallery: the intent the app starts. */
    private fun pickPhoto(chat: ChatActivity, option: Int): Intent {
        chat.findViewById<View>(R.id.chatButtonSend).performClick()
        // The shadow records the permission request; the activity's callback is then called with
        // every requested permission granted.
        val request = shadowOf(chat).lastRequestedPermission
        chat.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        ShadowDialog.getLatestDialog().findViewById<View>(option).performClick()
        // The camera or gallery choice starts an activity for a result, and that intent is what
        // the caller answers.
        return shadowOf(chat).nextStartedActivityForResult.intent
    }

    /**
     * A top decoration taller than zero means a date band is drawn above that row.
     */
    private fun headerAbove(list: RecyclerView, text: String) = list.layoutManager!!.getTopDecorationHeight(row(list, text)) > 0

    /**
     * Child views are not kept in adapter order, so the highest adapter position finds the last
     * shown row; the list must have at least one child.
     */
    private fun lastRow(list: RecyclerView): View =
        (0 until list.childCount).map { list.getChildAt(it) }.maxByOrNull { list.getChildAdapterPosition(it) }!!

    /**
     * Today moved by the given days, set to 12:00 local time and returned in epoch seconds; for
     * example noon(-1) is yesterday at noon.
     */
    private fun noon(days: Int): Long = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, days)
        set(Calendar.HOUR_OF_DAY, 12)
        set(Calendar.MINUTE, 0)
    }.timeInMillis / 1000

    /**
     * Seconds are turned back to milliseconds to format the same day label the chat shows.
     */
    private fun label(seconds: Long) = SimpleDateFormat("dd/MM/yyyy").format(Date(seconds * 1000))

    /**
     * A 40x30 solid red PNG at full quality, used for every photo the tests send.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** The server serves the stored photo as a PNG at that address. */
    private fun isPng(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use {
        // A stored photo must answer 200 and start with the PNG signature bytes 0x89 'P' 'N' 'G'.
        it.code == 200 && it.body!!.bytes().take(4) == listOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
    }
}
