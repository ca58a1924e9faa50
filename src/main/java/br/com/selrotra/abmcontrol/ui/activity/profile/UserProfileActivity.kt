/*
 * Shows a user's profile from a ModelChatMain passed as JSON in the "params" extra: name, hash,
 * picture and an add-contact button. It shares the application request queue and registers one
 * response listener in onCreate. Pressing add sends a contact POST. A successful CONTACT_NEW reply
 * hides the button and queues a contact-list request. The CONTACT_LIST reply is saved to
 * ContactStorage, and a CONTACT_FROM_HASH reply refills the screen. Pending requests are cancelled
 * on pause. Closing, by back press or the back card, may first return to HomeActivity.
 */
package br.com.selrotra.abmcontrol.ui.activity.profile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.constant.AlertType
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.extension.applicationQueueRequest
import br.com.selrotra.abmcontrol.model.ModelChatMain
import br.com.selrotra.abmcontrol.network.request.RequestGetContact
import br.com.selrotra.abmcontrol.network.request.RequestGetContactHash
import br.com.selrotra.abmcontrol.network.request.RequestPostContact
import br.com.selrotra.abmcontrol.storage.ContactStorage
import br.com.selrotra.abmcontrol.storage.UserStorage
import br.com.selrotra.abmcontrol.ui.activity.home.HomeActivity
import br.com.selrotra.abmcontrol.ui.alert.AlertManager
import br.com.selrotra.abmcontrol.ui.dialog.DialogImageView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso

class UserProfileActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)
        // The listener is set before anything can be queued, so replies to this screen's requests
        // reach it.
        setupQueueRequest()
        if (intent != null && intent.hasExtra("params")) {
            // Without a usable "params" string nothing is populated, and the views keep their
            // layout defaults.
            intent.extras?.getString("params")?.let { params ->
                val typeToken = object : TypeToken<ModelChatMain>() {}.type
                val chatMain = Gson().fromJson<ModelChatMain>(params, typeToken)
                populateComponents(chatMain)
            }
        }
        setupBackButton()
    }

    private fun populateComponents(modelChatMain: ModelChatMain) {
        // populateComponents is also called from the response listener, so view work is posted to
        // the main thread. When already on the main thread, runOnUiThread runs it at once.
        runOnUiThread {
            setupImageUser(modelChatMain.imagem, modelChatMain.nome)
            setupHashUser(modelChatMain.hashUser)
            setupButtonAddContact(modelChatMain.hashUser)
            // This must follow setupButtonAddContact: for the user's own profile it hides the
            // button that step may have just shown.
            setupNameUser(modelChatMain.nome, modelChatMain.hashUser)
        }
    }

    private fun setupNameUser(name: String?, hash: String?) {
        name?.let {
            findViewById<TextView>(R.id.userProfileName).text = it
        }
        // The comparison is null-safe on both sides. For example, if no user is stored and the
        // profile hash is null, null == null holds, and the screen shows the "you" text.
        if (UserStorage(this).getUser()?.hash == hash) {
            findViewById<Button>(R.id.userProfileButtonAddInListContact).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.userProfileName).text = getString(R.string.voce)
        }
    }

    private fun setupButtonAddContact(hash: String?) {
        if (hash != null) {
            // Stored contacts are looked up with a leading "#", so the raw hash is prefixed before
            // the check.
            if (ContactStorage(this).verifyExistContact("#${hash}")) {
                findViewById<Button>(R.id.userProfileButtonAddInListContact).visibility = View.INVISIBLE
            } else {
                findViewById<Button>(R.id.userProfileButtonAddInListContact).visibility = View.VISIBLE
                // The listener captures the non-null hash checked above, so saveContact always
                // receives a value here.
                findViewById<Button>(R.id.userProfileButtonAddInListContact).setOnClickListener { saveContact(hash) }
            }
        } else {
            findViewById<Button>(R.id.userProfileButtonAddInListContact).visibility = View.INVISIBLE
        }
    }

    private fun saveContact(hash: String?) {
        hash?.let { h ->
            applicationQueueRequest?.showLoading(this)
            applicationQueueRequest?.addRequestQueue(RequestPostContact(h))
        }
    }

    private fun setupImageUser(image: String?, nome: String?) {
        if (image != null) {
            Picasso.get()
                .load(image)
                .into(findViewById<ImageView>(R.id.userProfileImage))
            // Tapping the picture opens DialogImageView with the image URL. The else branch below
            // passes null and shows a default icon instead.
            findViewById<ImageView>(R.id.userProfileImage).setOnClickListener {
                DialogImageView
                    .newInstance(image, nome, 0)
                    .show(supportFragmentManager, "")
            }
        } else {
            findViewById<ImageView>(R.id.userProfileImage).apply {
                setBackgroundResource(R.color.backgroundButtonAddContact)
                setImageResource(R.drawable.ic_contact_default_white)
                setOnClickListener {
                    DialogImageView
                        .newInstance(null, nome, 0)
                        .show(supportFragmentManager, "")
                }
            }
        }
    }

    private fun setupHashUser(hashUser: String?) {
        // For example, hash "ab12" is shown as "#ab12". A null hash shows the no-hash text.
        findViewById<TextView>(R.id.userProfileHash).text = if (hashUser != null) {
            "#${hashUser}"
        } else {
            getString(R.string.semHashCadastrada)
        }
    }

    private fun setupBackButton() {
        findViewById<CardView>(R.id.userProfileBackButton).setOnClickListener {
            closeActivity()
        }
    }

    private fun onResponseAddContact() {
        runOnUiThread {
            // The contact list is refetched after a successful add. Its CONTACT_LIST reply saves
            // the list to ContactStorage, so a later check finds the new contact. The button is
            // hidden right away.
            applicationQueueRequest?.addRequestQueue(RequestGetContact())
            findViewById<Button>(R.id.userProfileButtonAddInListContact).visibility = View.INVISIBLE
        }
    }

    private fun closeActivity() {
        // With a "url" extra, HomeActivity is started with FLAG_ACTIVITY_CLEAR_TOP before
        // finishing. This drops any activities above an existing HomeActivity in the task. Without
        // the extra, the activity only finishes.
        if (intent.hasExtra("url")) {
            val intentHome = Intent(this, HomeActivity::class.java)
            intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intentHome)
        }
        finish()
    }

    private fun setupQueueRequest() {
        applicationQueueRequest?.setOnResponseListener { response, requestType ->
            if (response.status) {
                when (requestType) {
                    RequestType.CONTACT_NEW -> {
                        onResponseAddContact()
                    }
                    RequestType.CONTACT_LIST -> {
                        // A null parse result is ignored, and stored contacts are left as they
                        // were.
                        val list = RequestGetContact.responseRequest(response.data)
                        list?.let {
                            ContactStorage(this).saveContacts(it)
                        }
                    }
                    RequestType.CONTACT_FROM_HASH -> {
                        // A parsed profile goes through populateComponents, which re-runs every
                        // setup step on the main thread.
                        val result = RequestGetContactHash.responseRequest(response.data)
                        result?.let {
                            populateComponents(it)
                        }
                    }
                    else -> {
                    }
                }
            } else {
                AlertManager(this).showAlert(
                    AlertType.ERROR,
                    null,
                    response.msg ?: resources.getString(R.string.algoErradoAconteceu)
                )
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Requests still queued are cancelled whenever this screen pauses, not only when it
        // closes.
        applicationQueueRequest?.cancelRequests()
    }

    override fun onBackPressed() {
        // Back press goes through closeActivity, the same path as the back card, so the "url" case
        // is handled the same way.
        closeActivity()
    }
}
