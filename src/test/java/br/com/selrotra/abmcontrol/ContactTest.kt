package br.com.selrotra.abmcontrol

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.selrotra.abmcontrol.UiSteps.latestDialog
import br.com.selrotra.abmcontrol.UiSteps.row
import br.com.selrotra.abmcontrol.UiSteps.serverContacts
import br.com.selrotra.abmcontrol.UiSteps.shows
import br.com.selrotra.abmcontrol.UiSteps.text
import br.com.selrotra.abmcontrol.UiSteps.typeAndConfirm
import br.com.selrotra.abmcontrol.UiSteps.waitRow
import br.com.selrotra.abmcontrol.storage.ContactStorage
import br.com.selrotra.abmcontrol.storage.TokenStorage
import br.com.selrotra.abmcontrol.ui.activity.chat.ChatActivity
import br.com.selrotra.abmcontrol.ui.activity.contact.ContactActivity
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileInputStream
import javax.imageio.ImageIO
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowView

/** Small helpers shared by ContactTest, GroupTest and ProfileTest (imported by name). */
object UiSteps {

    fun View.allViews(): Sequence<View> = sequence {
        yield(this@allViews)
        if (this@allViews is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).allViews())
    }

    /** A shown TextView with exactly this text (alerts are banners in the decor view). */
    fun Activity.shows(text: String) = window.decorView.allViews().any { it is TextView && it.isShown && it.text.toString() == text }

    /** The row of the list that shows this text, once the list has laid it out. */
    fun Activity.row(listId: Int, text: String): View? = findViewById<RecyclerView>(listId).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { row -> row.allViews().any { it is TextView && it.text.toString() == text } }
    }

    fun Activity.waitRow(listId: Int, text: String): View {
        AppRobot.waitUntil { row(listId, text) != null }
        return row(listId, text)!!
    }

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Types into a DialogCustom and presses its positive button. */
    fun Dialog.typeAndConfirm(text: String? = null) {
        text?.let { findViewById<EditText>(R.id.dialogCustomEditText).setText(it) }
        findViewById<View>(R.id.dialogCustomBtnOk).performClick()
    }

    /** Presses a message-only DialogCustom's button as a person would (it must be enabled and shown), and it closes. */
    fun Dialog.acknowledge() {
        assertEquals(View.GONE, findViewById<View>(R.id.dialogCustomEditText).visibility)
        ShadowView.clickOn(findViewById(R.id.dialogCustomBtnOk))
        assertFalse(isShowing)
    }

    /** The system's answer to the app's permission request (an activity started for a result): all granted. */
    fun Activity.grantRequestedPermissions() {
        val request = shadowOf(this).nextStartedActivityForResult.intent
        shadowOf(this).nextStartedActivity
        val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*names)
        shadowOf(this).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { PackageManager.PERMISSION_GRANTED }))
    }

    /** The system's answer to a permission request that was interrupted: no permissions, no results. */
    fun Activity.interruptPermissionRequest() {
        val request = shadowOf(this).nextStartedActivityForResult.intent
        shadowOf(this).nextStartedActivity
        shadowOf(this).receiveResult(request, Activity.RESULT_CANCELED, null)
    }

    /** What the server holds, read through its API with the app's own token. */
    fun AppTest.serverGet(activity: Activity, path: String): JSONObject {
        val request = Request.Builder().url(server.urlBase + path)
            .header("Authorization", "Bearer ${TokenStorage(activity).getAccessToken()}").build()
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    fun AppTest.serverContacts(activity: Activity): List<String> = serverGet(activity, "Contato").getJSONArray("data")
        .let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("nome") } }

    /** A small real PNG on disk, as a gallery would hand back. */
    fun pngUri(): Uri {
        val file = File.createTempFile("photo", ".png").apply { deleteOnExit() }
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file)
        return Uri.fromFile(file)
    }

    /** The picker the app started for a result answers with an image: the gallery's uri, or the camera's written file. */
    fun Activity.answerPhotoPicker(uri: Uri = pngUri()) {
        val started = shadowOf(this).nextStartedActivityForResult.intent
        shadowOf(this).nextStartedActivity
        if (started.action == MediaStore.ACTION_IMAGE_CAPTURE) {
            val output = started.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            shadowOf(contentResolver).registerInputStream(output, FileInputStream(File(uri.path!!)))
            shadowOf(this).receiveResult(started, Activity.RESULT_OK, Intent())
        } else {
            assertEquals(Intent.ACTION_PICK, started.action)
            shadowOf(this).receiveResult(started, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    /** The app's photo button, the permission answer, then the camera/gallery/remove dialog's choice. */
    fun Activity.choosePhotoOption(button: Int, option: Int) {
        findViewById<View>(button).performClick()
        grantRequestedPermissions()
        latestDialog().findViewById<View>(option).performClick()
    }
}

@Config(qualifiers = "w360dp-h640dp")
class ContactTest : AppTest() {

    private val list = R.id.contactListContact

    @Test
    fun contactsListAddRefuseDeleteAndOpenChat() {
        val home = loginToHome("joao.pereira", "abm123")
        AppRobot.waitUntil { ContactStorage(home).getContacts().size == 2 }
        home.findViewById<View>(R.id.homeFAB).performClick()
        val contacts = AppRobot.next(home) as ContactActivity

        // The cached list at once, under the two fixed entries; then the server's.
        assertEquals(4, contacts.findViewById<RecyclerView>(list).adapter!!.itemCount)
        val tops = listOf("Adicionar contato", "Novo grupo", "Carlos Lima", "Maria Souza").map { contacts.waitRow(list, it).top }
        assertEquals(tops.sorted(), tops)
        assertEquals("2 Contatos", contacts.supportActionBar?.subtitle)

        // "add contact": 4 characters are refused, 5 accepted; the new contact appears.
        contacts.row(list, "Adicionar contato")!!.performClick()
        val add = latestDialog()
        add.findViewById<EditText>(R.id.dialogCustomEditText).setText("AC5R")
        assertFalse(add.findViewById<View>(R.id.dialogCustomBtnOk).isEnabled)
        add.typeAndConfirm("AC5R1")
        contacts.waitRow(list, "Ana Costa")
        assertEquals(listOf("Ana Costa", "Carlos Lima", "Maria Souza"), serverContacts(contacts))
        AppRobot.waitUntil { contacts.supportActionBar?.subtitle == "3 Contatos" }

        // An unknown hash: the server's message in an alert.
        contacts.row(list, "Adicionar contato")!!.performClick()
        latestDialog().typeAndConfirm("ZZZZZ")
        AppRobot.waitUntil { contacts.shows("Nenhum usuário encontrado com este código.") }

        // A long press deletes.
        contacts.row(list, "Maria Souza")!!.performLongClick()
        latestDialog().typeAndConfirm()
        AppRobot.waitUntil { contacts.row(list, "Maria Souza") == null }
        assertEquals(listOf("Ana Costa", "Carlos Lima"), serverContacts(contacts))

        // A tap opens the chat with that contact.
        contacts.row(list, "Carlos Lima")!!.performClick()
        val chat = AppRobot.next(contacts)
        assertTrue(chat is ChatActivity)
        assertEquals("Carlos Lima", chat.text(R.id.chatTitle))
        assertTrue(contacts.isFinishing)
        // The chat's toolbar leads to that contact's profile.
        chat.findViewById<View>(R.id.chatLayoutButtonProfile).performClick()
        val profile = AppRobot.next(chat)
        assertEquals("#CL8X3", profile.text(R.id.userProfileHash))
        assertNotEquals(View.VISIBLE, profile.findViewById<View>(R.id.userProfileButtonAddInListContact).visibility)
    }
}
