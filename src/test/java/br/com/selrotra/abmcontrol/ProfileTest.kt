/*
 * Covers the user's own profile (renaming, a photo from gallery or camera, removing it, sharing
 * the hash) and another user's profile, reached from a conversation or from a group's
 * participants. openMyProfile logs in, waits until the user info is stored, then picks the
 * toolbar's profile item through chooseMenuItem. Results are checked on screen and again on the
 * server through serverGet. fullView reads the url handed to the full-size viewer and then
 * dismisses it, so no viewer is left open for the next step.
 */
package br.com.selrotra.abmcontrol

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import br.com.selrotra.abmcontrol.UiSteps.acknowledge
import br.com.selrotra.abmcontrol.UiSteps.answerPhotoPicker
import br.com.selrotra.abmcontrol.UiSteps.choosePhotoOption
import br.com.selrotra.abmcontrol.UiSteps.latestDialog
import br.com.selrotra.abmcontrol.UiSteps.pngUri
import br.com.selrotra.abmcontrol.UiSteps.row
import br.com.selrotra.abmcontrol.UiSteps.serverContacts
import br.com.selrotra.abmcontrol.UiSteps.serverGet
import br.com.selrotra.abmcontrol.UiSteps.text
import br.com.selrotra.abmcontrol.UiSteps.typeAndConfirm
import br.com.selrotra.abmcontrol.UiSteps.waitRow
import br.com.selrotra.abmcontrol.storage.ContactStorage
import br.com.selrotra.abmcontrol.storage.UserStorage
import br.com.selrotra.abmcontrol.ui.activity.group.ProfileGroupActivity
import br.com.selrotra.abmcontrol.ui.activity.profile.ProfileActivity
import br.com.selrotra.abmcontrol.ui.activity.profile.UserProfileActivity
import br.com.selrotra.abmcontrol.ui.dialog.DialogImageView
import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w360dp-h1000dp")
class ProfileTest : AppTest() {

    /** The full-size viewer the screen opened, with the url it shows. */
    private fun AppCompatActivity.fullView(): String? {
        // Idling first lets the viewer fragment the click added get attached. last() takes the
        // newest one and throws if none was opened.
        AppRobot.idle()
        val viewer = supportFragmentManager.fragments.filterIsInstance<DialogImageView>().last()
        return viewer.requireArguments().getString("url").also { viewer.dismiss() }
    }

    /**
     * An item of the options menu the app put on its toolbar (the screens do not call super, so
     * Robolectric's shadowOf(activity).optionsMenu stays null).
     */
    private fun Activity.chooseMenuItem(toolbar: Int, item: Int) {
        val menu = findViewById<Toolbar>(toolbar).menu
        // The item is waited for because the toolbar's menu may not hold it yet.
        // performIdentifierAction returns true only when the item was handled.
        AppRobot.waitUntil { menu.findItem(item) != null }
        assertTrue(menu.performIdentifierAction(item, 0))
    }

    /** From the launcher, logged in as João: Home's toolbar menu, "profile". */
    private fun openMyProfile(): ProfileActivity {
        val home = loginToHome("joao.pereira", "abm123")
        AppRobot.waitUntil { UserStorage(home).hasSaveInfoUser() }
        home.chooseMenuItem(R.id.homeToolbar, R.id.menuHomeProfile)
        return AppRobot.next(home) as ProfileActivity
    }

    @Test
    fun myProfileNamePhotoShareAndVersion() {
        // A var, because the camera step below replaces it with the recreated activity.
        var profile = openMyProfile()
        val onServer = { serverGet(profile, "Usuario").getJSONObject("data") }

        assertEquals("João Pereira", profile.text(R.id.profileEdtName))
        assertEquals("#JP7K2", profile.text(R.id.profileHash))
        assertEquals("Versão: 2.2.2", profile.text(R.id.profileVersionNumber))

        // Change the name.
        profile.findViewById<View>(R.id.profileViewChangeName).performClick()
        latestDialog().typeAndConfirm("João P. Silva")
        AppRobot.waitUntil { profile.text(R.id.profileEdtName) == "João P. Silva" }
        assertEquals("João P. Silva", onServer().getString("nome"))

        // A photo from the gallery, on screen and seen full size.
        val shown = { profile.findViewById<ImageView>(R.id.profileImgUser).drawable }
        profile.choosePhotoOption(R.id.profileFABChangeImg, R.id.dialogCameraBtnGallery)
        profile.answerPhotoPicker()
        // A BitmapDrawable not created from the grey person resource means the photo has replaced
        // the placeholder.
        AppRobot.waitUntil { shown().let { it is BitmapDrawable && shadowOf(it).createdFromResId != R.drawable.ic_person_grey } }
        val galleryPhoto = onServer().getString("foto_usuario")
        // The flag comes back as the string "1".
        assertEquals("1", onServer().getString("tem_foto_perfil"))
        profile.findViewById<View>(R.id.profileCardImgUser).performClick()
        // The full-size viewer must be given the same url that the server stored.
        assertEquals(galleryPhoto, profile.fullView())

        // One from the camera replaces it, though the screen was recreated while the camera was open.
        profile.choosePhotoOption(R.id.profileFABChangeImg, R.id.dialogCameraBtnCamera)
        // The camera is chosen first and the activity is recreated before the answer, so the photo
        // must still reach the new instance. Later steps use the reassigned profile.
        profile = AppRobot.recreate(profile) as ProfileActivity
        profile.answerPhotoPicker()
        // Both the stored url and the drawable on screen must change.
        AppRobot.waitUntil { onServer().getString("foto_usuario") != galleryPhoto }
        AppRobot.waitUntil { shown().let { it is BitmapDrawable && shadowOf(it).createdFromResId != R.drawable.ic_person_grey } }

        // Remove it (confirmed).
        profile.choosePhotoOption(R.id.profileFABChangeImg, R.id.dialogCameraBtnRemove)
        // Removing the own photo asks for confirmation before it is sent.
        latestDialog().typeAndConfirm()
        AppRobot.waitUntil { shadowOf(shown()).createdFromResId == R.drawable.ic_person_grey }
        // After removal the server returns JSON null for foto_usuario.
        assertTrue(onServer().isNull("foto_usuario"))

        // Share my hash.
        profile.chooseMenuItem(R.id.profileToolbar, R.id.meuUserProfileShareProfile)
        // Sharing starts a chooser that wraps the real send intent in EXTRA_INTENT. Its text uses
        // the new name and the hash without "#".
        val chooser = shadowOf(profile).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared, shared.contains("Adicione João P. Silva como contato pela hash: JP7K2"))
    }

    @Test
    fun aRefusedNameShowsTheServersMessage() {
        val profile = openMyProfile()
        profile.findViewById<View>(R.id.profileViewChangeName).performClick()
        val edit = latestDialog()
        // A blank name passes the dialog and reaches the server.
        edit.typeAndConfirm("   ")
        // The server's message comes in a new, showing dialog, told apart from the edit dialog by
        // identity.
        AppRobot.waitUntil { latestDialog() !== edit && latestDialog().isShowing }
        assertEquals("Campo obrigatório não informado: nome.", latestDialog().findViewById<TextView>(R.id.dialogCustonMessage).text.toString())
        latestDialog().acknowledge()
        // After the refusal the server still holds the old name.
        assertEquals("João Pereira", serverGet(profile, "Usuario").getJSONObject("data").getString("nome"))
    }

    @Test
    fun contactProfileFromAConversationAndFromGroupParticipants() {
        // Carlos, on his own phone: a profile photo and a message to Maria.
        val carlos = OtherUser(server, "carlos.lima", "carlos123")
        // The PNG behind pngUri is read and base64-encoded, as the upload form takes it. The url
        // returned is what the viewer must show later.
        val png = Base64.getEncoder().encodeToString(File(pngUri().path!!).readBytes())
        val carlosPhoto = carlos.data("POST", "Usuario/imagem", mapOf("base64" to png, "mime_arquivo" to "image/png"))["url"].asString
        carlos.send(carlos.conversationWith(102), "Oi Maria", 1700000000)

        val home = loginToHome("maria.souza", "chat123")
        AppRobot.waitUntil { ContactStorage(home).getContacts().size == 1 }
        home.waitRow(R.id.fragmentChatList, "Carlos Lima").findViewById<View>(R.id.itemChatMainImage).performClick()
        val user = AppRobot.next(home) as UserProfileActivity
        val add = user.findViewById<View>(R.id.userProfileButtonAddInListContact)
        assertEquals("Carlos Lima", user.text(R.id.userProfileName))
        assertEquals("#CL8X3", user.text(R.id.userProfileHash))
        // The image is clicked only once a drawable has loaded.
        AppRobot.waitUntil { user.findViewById<ImageView>(R.id.userProfileImage).drawable != null }
        user.findViewById<View>(R.id.userProfileImage).performClick()
        assertEquals(carlosPhoto, user.fullView())

        // Not yet a contact: "add to contacts".
        assertEquals(View.VISIBLE, add.visibility)
        add.performClick()
        // After adding, the button becomes INVISIBLE, not GONE.
        AppRobot.waitUntil { add.visibility == View.INVISIBLE }
        assertEquals(listOf("Carlos Lima", "João Pereira"), serverContacts(user))
        // The contact must also land in local storage, under its hash.
        AppRobot.waitUntil { ContactStorage(user).verifyExistContact("#CL8X3") }

        // Back to Home.
        user.findViewById<View>(R.id.userProfileBackButton).performClick()
        // The back button finishes the profile, leaving Home beneath it.
        assertTrue(user.isFinishing)

        // From the group's participants: a contact already, and oneself.
        home.waitRow(R.id.fragmentChatList, "Equipe Turno A").findViewById<View>(R.id.itemChatMainImage).performClick()
        val group = AppRobot.next(home) as ProfileGroupActivity
        group.waitRow(R.id.profileGrupRecyclerViewParticipants, "João Pereira").performClick()
        val joao = AppRobot.next(group)
        assertEquals("#JP7K2", joao.text(R.id.userProfileHash))
        // A participant who is already a contact gets no add button.
        assertNotEquals(View.VISIBLE, joao.findViewById<View>(R.id.userProfileButtonAddInListContact).visibility)
        group.row(R.id.profileGrupRecyclerViewParticipants, "Maria Souza")!!.performClick()
        val me = AppRobot.next(group)
        // The user's own row opens a profile named "Você", also without an add button.
        assertEquals("Você", me.text(R.id.userProfileName))
        assertEquals("#MS4P9", me.text(R.id.userProfileHash))
        assertNotEquals(View.VISIBLE, me.findViewById<View>(R.id.userProfileButtonAddInListContact).visibility)
    }
}
