/*
 * Drives the group screens through the UI and checks each result twice: on screen, and on the
 * server through serverGet, using the conversation id taken from the activity's "params" extra.
 * Each step casts the result of AppRobot.next to the expected activity class, so landing on a
 * different screen fails the cast. The first two tests start from openParticipantPicker, and the
 * third opens the group profile from Home's conversation list. The onServer, serverNames and photo
 * lambdas fetch again on every call, so each read comes after the UI action the test has just
 * waited on.
 */
package br.com.selrotra.abmcontrol

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import br.com.selrotra.abmcontrol.UiSteps.acknowledge
import br.com.selrotra.abmcontrol.UiSteps.answerPhotoPicker
import br.com.selrotra.abmcontrol.UiSteps.choosePhotoOption
import br.com.selrotra.abmcontrol.UiSteps.interruptPermissionRequest
import br.com.selrotra.abmcontrol.UiSteps.latestDialog
import br.com.selrotra.abmcontrol.UiSteps.row
import br.com.selrotra.abmcontrol.UiSteps.serverGet
import br.com.selrotra.abmcontrol.UiSteps.shows
import br.com.selrotra.abmcontrol.UiSteps.text
import br.com.selrotra.abmcontrol.UiSteps.typeAndConfirm
import br.com.selrotra.abmcontrol.UiSteps.waitRow
import br.com.selrotra.abmcontrol.storage.ContactStorage
import br.com.selrotra.abmcontrol.ui.activity.chat.ChatActivity
import br.com.selrotra.abmcontrol.ui.activity.group.FinishDetailGroupActivity
import br.com.selrotra.abmcontrol.ui.activity.group.GroupParticipantsActivity
import br.com.selrotra.abmcontrol.ui.activity.group.ProfileGroupActivity
import br.com.selrotra.abmcontrol.ui.activity.profile.UserProfileActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Tall enough for the group profile to show every participant row under its header.
@Config(qualifiers = "w360dp-h1000dp")
class GroupTest : AppTest() {

    @Test
    fun newGroupWithNameAndPhotoOpensItsChat() {
        // The picker's list starts with two stored contacts, and both are picked below.
        val pick = openParticipantPicker()
        pick.waitRow(R.id.groupParticipantsListContacts, "Maria Souza").performClick()
        pick.waitRow(R.id.groupParticipantsListContacts, "Carlos Lima").performClick()
        // Waiting for the second pick to appear in the selected list confirms that the clicks
        // reached the selection before Next is pressed.
        pick.waitRow(R.id.groupParticipantsListContactsSelected, "Carlos Lima")
        pick.findViewById<View>(R.id.groupParticipantsNextStage).performClick()

        val finish = AppRobot.next(pick) as FinishDetailGroupActivity
        // Two contacts were picked, so the finish screen counts "2". The creator is not counted
        // here, while the server's list below holds 3.
        assertEquals("2", finish.text(R.id.finishDetailGroupQuantityParticipants))
        // The name is required.
        finish.findViewById<View>(R.id.finishDetailGroupFABFinishGroup).performClick()
        // Pressing finish with the name still empty must bring up the required-name message, and
        // the test waits for it to appear.
        AppRobot.waitUntil { finish.shows("Informe o nome do grupo para continuar.") }
        // An optional photo from the gallery.
        finish.choosePhotoOption(R.id.finishDetailGroupLayoutImage, R.id.dialogCameraBtnGallery)
        finish.answerPhotoPicker()
        // The image view's drawable stops being the camera resource only once the picked photo has
        // replaced it.
        assertNotEquals(R.drawable.ic_camera, shadowOf(finish.findViewById<ImageView>(R.id.finishDetailGroupImageSelected).drawable).createdFromResId)
        type(finish, R.id.finishDetailGroupEditNameGroup, "Viagem Sul")
        finish.findViewById<View>(R.id.finishDetailGroupFABFinishGroup).performClick()

        // Finishing leads straight to the new group's chat, titled with the typed name.
        val chat = AppRobot.next(finish) as ChatActivity
        assertEquals("Viagem Sul", chat.text(R.id.chatTitle))
        // The "params" extra is a JSON string whose "id" is the conversation id that the server's
        // group endpoints take.
        val id = JSONObject(chat.intent.getStringExtra("params")!!).getString("id")
        val group = serverGet(chat, "Conversa/dadosGrupo?idConversa=$id").getJSONObject("data")
        assertEquals("Viagem Sul", group.getString("descricaoGrupo"))
        // Three participants: the two picked plus the creator.
        assertEquals(3, group.getJSONArray("participantes").length())
        // A non-null "imagem" shows that the gallery photo was stored with the group.
        assertNotEquals(JSONObject.NULL, serverGet(chat, "Conversa/nomeGrupo?idGrupo=$id").getJSONObject("data").get("imagem"))
    }

    @Test
    fun aGroupTheServerRefusesShowsItsMessage() {
        val pick = openParticipantPicker()
        pick.waitRow(R.id.groupParticipantsListContacts, "Maria Souza").performClick()
        pick.findViewById<View>(R.id.groupParticipantsNextStage).performClick()
        val finish = AppRobot.next(pick)
        // Blank passes the screen's own check; the server refuses it.
        type(finish, R.id.finishDetailGroupEditNameGroup, "   ")
        finish.findViewById<View>(R.id.finishDetailGroupFABFinishGroup).performClick()
        // The wait is for any dialog that carries a message view, and the assertion then requires
        // the server's refusal text verbatim.
        AppRobot.waitUntil { latestDialog().findViewById<View>(R.id.dialogCustonMessage) != null }
        assertEquals("Campo obrigatório não informado: nomeGrupo.", latestDialog().findViewById<TextView>(R.id.dialogCustonMessage).text.toString())
        latestDialog().acknowledge()
        // A failure that carries no message of the server's: a broken gateway's HTML page.
        val refused = latestDialog()
        type(finish, R.id.finishDetailGroupEditNameGroup, "Viagem Sul")
        brokenGateway()
        finish.findViewById<View>(R.id.finishDetailGroupFABFinishGroup).performClick()
        AppRobot.waitUntil { latestDialog() !== refused && latestDialog().findViewById<View>(R.id.dialogCustonMessage) != null }
        // With no message of the server's to show, the dialog falls back to the app's generic
        // algoErradoAconteceu string.
        assertEquals(finish.getString(R.string.algoErradoAconteceu), latestDialog().findViewById<TextView>(R.id.dialogCustonMessage).text.toString())
    }

    @Test
    fun groupProfileDetailsParticipantsRenamePhotoAndParticipantProfile() {
        val home = loginToHome("joao.pereira", "abm123")
        // From Home's conversation list: the group's avatar.
        val groupRow = home.waitRow(R.id.fragmentChatList, "Equipe Turno A")
        groupRow.findViewById<View>(R.id.itemChatMainImage).performClick()
        val profile = AppRobot.next(home) as ProfileGroupActivity
        val list = R.id.profileGrupRecyclerViewParticipants
        val id = JSONObject(profile.intent.getStringExtra("params")!!).getString("id")
        // Both lambdas fetch fresh data on every call. serverNames maps the "participantes" array
        // to names in the server's own order.
        val onServer = { serverGet(profile, "Conversa/dadosGrupo?idConversa=$id").getJSONObject("data") }
        val serverNames = { onServer().getJSONArray("participantes").let { p -> (0 until p.length()).map { p.getJSONObject(it).getString("nome") } } }

        // Details and participants from the server.
        profile.waitRow(list, "Carlos Lima")
        assertEquals("Equipe Turno A", profile.text(R.id.profileGroupName))
        assertEquals("Criado por João Pereira", profile.text(R.id.profileGroupCreatedBy))
        assertEquals("3", profile.text(R.id.profileGroupQuantityParticipants))

        // Rename.
        profile.findViewById<View>(R.id.profileGroupLayoutBackgroundName).performClick()
        // The header is waited on before the server is read, so the server read follows the rename
        // request.
        latestDialog().typeAndConfirm("Turno da Noite")
        AppRobot.waitUntil { profile.text(R.id.profileGroupName) == "Turno da Noite" }
        assertEquals("Turno da Noite", onServer().getString("descricaoGrupo"))

        // The creator removes one participant...
        profile.row(list, "Carlos Lima")!!.performLongClick()
        latestDialog().typeAndConfirm()
        // The row must be gone and the count must fall from 3 to 2; both are required together.
        AppRobot.waitUntil { profile.row(list, "Carlos Lima") == null && profile.text(R.id.profileGroupQuantityParticipants) == "2" }
        assertEquals(listOf("João Pereira", "Maria Souza"), serverNames())

        // ...and adds one through GroupParticipantsActivity, where members already in are marked.
        profile.findViewById<View>(R.id.profileGroupAddContact).performClick()
        // The started intent is captured before the picker runs, because receiveResult below must
        // be handed the same request intent to deliver the result to the profile.
        val started = shadowOf(profile).nextStartedActivityForResult.intent
        val pick = AppRobot.next(profile) as GroupParticipantsActivity
        val maria = pick.waitRow(R.id.groupParticipantsListContacts, "Maria Souza")
        // A member already in the group shows "Contato já incluído" in place of the phone.
        assertEquals("Contato já incluído", maria.findViewById<TextView>(R.id.itemContactGroupPhone).text.toString())
        // That member is clicked as well, yet the exact server list below holds the name once, so
        // re-picking adds no duplicate.
        maria.performClick()
        pick.row(R.id.groupParticipantsListContacts, "Carlos Lima")!!.performClick()
        pick.findViewById<View>(R.id.groupParticipantsNextStage).performClick()
        // In this mode Next finishes the picker with a result instead of starting another screen.
        assertTrue(pick.isFinishing)
        // The picker's result code and intent are handed to the profile by hand through
        // Robolectric's receiveResult.
        shadowOf(profile).receiveResult(started, shadowOf(pick).resultCode, shadowOf(pick).resultIntent)
        profile.waitRow(list, "Carlos Lima")
        assertEquals("3", profile.text(R.id.profileGroupQuantityParticipants))
        // The added participant comes last in the server's list.
        assertEquals(listOf("João Pereira", "Maria Souza", "Carlos Lima"), serverNames())

        // A permission request that is interrupted offers no camera or gallery.
        val shown = latestDialog()
        profile.findViewById<View>(R.id.profileGroupFABCamera).performClick()
        profile.interruptPermissionRequest()
        assertTrue(latestDialog() === shown)

        // Change the photo, then remove it.
        val photo = { serverGet(profile, "Conversa/nomeGrupo?idGrupo=$id").getJSONObject("data").get("imagem") }
        profile.choosePhotoOption(R.id.profileGroupFABCamera, R.id.dialogCameraBtnGallery)
        profile.answerPhotoPicker()
        // The server's "imagem" is polled until the upload lands, then until removal makes it JSON
        // null. Removal here is not followed by a confirmation step.
        AppRobot.waitUntil { photo() != JSONObject.NULL }
        profile.choosePhotoOption(R.id.profileGroupFABCamera, R.id.dialogCameraBtnRemove)
        AppRobot.waitUntil { photo() == JSONObject.NULL }

        // Open a participant's profile.
        profile.row(list, "Maria Souza")!!.performClick()
        // A plain click on a participant row, unlike the long press above, opens that user's
        // profile with name and hash.
        val user = AppRobot.next(profile) as UserProfileActivity
        assertEquals("Maria Souza", user.text(R.id.userProfileName))
        assertEquals("#MS4P9", user.text(R.id.userProfileHash))
    }

    /** From the launcher, logged in: Home's FAB, the contacts screen, then "new group". */
    private fun openParticipantPicker(): GroupParticipantsActivity {
        val home = loginToHome("joao.pereira", "abm123")
        AppRobot.waitUntil { ContactStorage(home).getContacts().size == 2 }
        home.findViewById<View>(R.id.homeFAB).performClick()
        val contacts = AppRobot.next(home)
        contacts.waitRow(R.id.contactListContact, "Novo grupo").performClick()
        return AppRobot.next(contacts) as GroupParticipantsActivity
    }
}
