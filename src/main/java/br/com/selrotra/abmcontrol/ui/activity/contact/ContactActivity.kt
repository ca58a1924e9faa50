/*
 * Shows the contact list screen, with a skeleton placeholder until data arrives, and keeps it in
 * step with the server through the shared request queue. onCreate sets up the toolbar, the
 * recycler and one response listener. onStart shows any stored contacts and queues a fetch, and
 * onPause cancels pending requests. A list response replaces both the stored contacts and the
 * displayed list, while add and delete responses only queue a new fetch. The displayed list always
 * starts with two fixed entries with negative ids, followed by the real contacts.
 */
package br.com.selrotra.abmcontrol.ui.activity.contact

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.constant.AlertType
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.extension.applicationQueueRequest
import br.com.selrotra.abmcontrol.extension.setup
import br.com.selrotra.abmcontrol.model.ModelChatMain
import br.com.selrotra.abmcontrol.model.ModelContact
import br.com.selrotra.abmcontrol.network.request.RequestDeleteContact
import br.com.selrotra.abmcontrol.network.request.RequestGetContact
import br.com.selrotra.abmcontrol.network.request.RequestPostContact
import br.com.selrotra.abmcontrol.storage.ChatMainStorage
import br.com.selrotra.abmcontrol.storage.ContactStorage
import br.com.selrotra.abmcontrol.ui.activity.chat.ChatActivity
import br.com.selrotra.abmcontrol.ui.activity.group.GroupParticipantsActivity
import br.com.selrotra.abmcontrol.ui.alert.AlertManager
import br.com.selrotra.abmcontrol.ui.dialog.DialogCustom
import br.com.selrotra.abmcontrol.ui.recyclerview.adapter.ListContactAdapter

import com.faltenreich.skeletonlayout.Skeleton
import com.faltenreich.skeletonlayout.applySkeleton
import com.google.gson.Gson

class ContactActivity : AppCompatActivity() {

    /**
     * Assigned in setupRecycler and used by populateListContact through showOriginal, so the
     * recycler must be set up before any list is populated; onCreate runs that setup before
     * onStart or any queue response.
     */
    private lateinit var skeleton: Skeleton

    /**
     * The adapter holds this same list instance, so it is only changed in place and never
     * reassigned.
     */
    private val listContacts = mutableListOf<ModelContact>()

    private val adapterList by lazy { ListContactAdapter(listContacts, this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)

        setupToolbar()

        setupRecycler()

        setupQueueRequest()
    }

    override fun onStart() {
        super.onStart()

        // The fetch is queued before the stored list is shown, so cached contacts appear at once
        // and the server response replaces them later.
        setupRequestGetContact()

        val contacts = ContactStorage(this).getContacts()
        // A missing or empty cache leaves the skeleton on screen until a response arrives.
        if(contacts != null && contacts.size > 0) {
            populateListContact(contacts)
        }
    }

    private fun setupRequestGetContact() {
        applicationQueueRequest?.addRequestQueue(
            RequestGetContact()
        )
    }

    private fun setupRecycler() {
        findViewById<RecyclerView>(R.id.contactListContact).adapter = adapterList

        // Shows ten placeholder rows drawn with the contact item layout until populateListContact
        // calls showOriginal.
        skeleton = findViewById<RecyclerView>(R.id.contactListContact).applySkeleton(R.layout.item_contact, 10)
        skeleton.setup(this)
        skeleton.showSkeleton()

        adapterList.setOnClickListener {
            // Negative ids are the fixed entries built in getItemsStartList
            when(it.id) {
                -2 -> {
                    // The group screen replaces this one instead of stacking on top of it.
                    startActivity(Intent(this, GroupParticipantsActivity::class.java))
                    finish()
                }
                -1 -> {
                    // Minimum and maximum length are both 5, so only a five-character code can be
                    // submitted; a successful post then triggers a refetch through CONTACT_NEW.
                    DialogCustom(this)
                        .setLabelPositiveButton(getString(R.string.adicionar))
                        .setLabelNegativeButton(getString(R.string.cancelar))
                        .setHintInput(getString(R.string.hash))
                        .setMaxLength(5)
                        .setMinLength(5)
                        .setCallback {
                            applicationQueueRequest?.showLoading(this)
                            applicationQueueRequest?.addRequestQueue(RequestPostContact(it))
                        }
                        .setTitle(getString(R.string.adicionarContato))
                        .setMessage(getString(R.string.adicionarContatoSubtitle))
                        .show()
                }
                else -> {

                    // An existing local conversation with this contact id is reused; otherwise a
                    // new chat model is built with a null id and type 0, and a leading "#" is
                    // stripped from the hash, so "#AB12C" becomes "AB12C".
                    val local = ChatMainStorage(this).hasConversationWith(it.id)
                    if(local != null) {
                        openChatScreen(local)
                    } else {
                        openChatScreen(
                            ModelChatMain(
                                id = null, tipo = 0,
                                nome = it.nome,
                                idParticipante = it.id,
                                hashUser = it.hash.removePrefix("#"),
                                numeroCelular = it.numeroCelular,
                                imagem = it.foto, horaUltimaMensagem = null, ultimaMensagem = null, tipoUltimaMensagem = null
                            )
                        )
                    }
                }
            }
        }
        // Only ids above zero open the delete dialog, so the two fixed entries ignore long clicks.
        // The "$1" placeholder in the message is replaced by the upper-cased contact name.
        adapterList.setOnlongClickListenet { contactClicked ->
            if(contactClicked.id > 0) {
                DialogCustom(this)
                    .setLabelPositiveButton(getString(R.string.excluir))
                    .setLabelNegativeButton(getString(R.string.cancelar))
                    .setCallback {
                        applicationQueueRequest?.showLoading(this)
                        applicationQueueRequest?.addRequestQueue(RequestDeleteContact(contactClicked.id))
                    }
                    .setInvisibleEdit()
                    .setActivePositiveButton()
                    .setTitle(getString(R.string.excluirContato))
                    .setMessage(getString(R.string.mensagemExcluirContato).replace("$1", contactClicked.nome.toUpperCase()))
                    .show()
            }
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.contactToolbar))
        title = getString(R.string.contatos)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun populateListContact(listContactsResponse: List<ModelContact>) {
        Log.e("DEBUG_TAG","ta chamando populateListContact")
        listContacts.clear()
        listContacts.addAll(listContactsResponse)
        // The fixed entries are inserted at index 0 after the contacts are added, which puts them
        // first.
        listContacts.addAll(0, getItemsStartList())
        // Counts only real contacts, not the two fixed entries. With three contacts the list holds
        // five items and the plural label is used. With one contact the singular label is used,
        // and zero falls to the plural label because the check is greater than 1.
        val sizeList = listContactsResponse.size
        runOnUiThread {
            // The layout manager state is saved before the full refresh and restored after it, so
            // the scroll position survives notifyDataSetChanged.
            val recyclerState = findViewById<RecyclerView>(R.id.contactListContact).layoutManager?.onSaveInstanceState()
            adapterList.notifyDataSetChanged()
            findViewById<RecyclerView>(R.id.contactListContact).layoutManager?.onRestoreInstanceState(recyclerState)
            supportActionBar?.subtitle = "$sizeList ${if(sizeList > 1) getString(R.string.contatos) else getString(R.string.contato)}"
            skeleton.showOriginal()
        }
    }

    private fun getItemsStartList() : List<ModelContact> = listOf(
        ModelContact(
            id = -1,
            nome = getString(R.string.adicionarContato),
            hash = getString(R.string.adicionarContatoSubtitle)
        ),
        ModelContact(
            id = -2,
            nome = getString(R.string.novoGrupo),
            hash = getString(R.string.novoGrupoSubtitulo)
        )
    )

    /**
     * Passes the chat model as JSON under the "params" extra and finishes this screen, so going
     * back from the chat skips it.
     */
    fun openChatScreen(contactClicked: ModelChatMain) {
        val intent = Intent(this, ChatActivity::class.java)
        intent.putExtra("params", Gson().toJson(contactClicked))
        startActivity(intent)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> finish()
        }

        // Returns true for every item, including ones that are not handled.
        return true
    }

    private fun setupQueueRequest() {
        // One listener on the shared queue serves every request type and branches on the action it
        // reports.
        applicationQueueRequest?.setOnResponseListener { responseRequest, action ->
            if (responseRequest.status) {
                when (action) {

                    RequestType.CONTACT_LIST -> {
                        val contacts = RequestGetContact.responseRequest(responseRequest.data)
                        ContactStorage(this).saveContacts(contacts)
                        // The list the adapter shows is changed on the UI thread, never during a layout.
                        runOnUiThread { populateListContact(contacts) }
                    }

                    RequestType.CONTACT_NEW -> {
                        setupRequestGetContact()
                    }

                    RequestType.CONTACT_DELETE -> {
                        setupRequestGetContact()
                    }
                    else -> {}
                }
            } else {
                // An empty-list failure clears both the displayed list and the stored contacts,
                // then still falls through to the error alert below.
                if (action == RequestType.CONTACT_LIST && responseRequest.tag == "empty_list") {
                    Log.e("DEBUG_TAG", "recebeu o emptlist")
                    runOnUiThread { populateListContact(mutableListOf()) }
                    ContactStorage(this).saveContacts(mutableListOf())
                }
                AlertManager(this)
                    .showAlert(
                        alertType = AlertType.ERROR,
                        message = responseRequest.msg ?: this.resources.getString(R.string.algoErradoAconteceu)
                    )
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // Pending requests stop when the screen pauses; onStart queues a fresh fetch when it
        // returns.
        applicationQueueRequest?.cancelRequests()
    }
}
