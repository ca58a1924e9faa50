/*
 * Lets the user pick group participants from the stored contacts, toggling each one into a
 * selected list that a second list view shows. onCreate runs setupIntent first, because newGroup()
 * reads the participants passed in and both the toolbar and the floating button depend on it. With
 * no participants passed in, the button sends the selection as JSON to FinishDetailGroupActivity.
 * Otherwise it returns the selection to the caller and finishes. Both adapters are given the
 * activity's own lists, so every change is made to those lists and then shown by notifying both
 * adapters.
 */
package br.com.selrotra.abmcontrol.ui.activity.group

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.constant.AlertType
import br.com.selrotra.abmcontrol.extension.applicationQueueRequest
import br.com.selrotra.abmcontrol.model.ModelContact
import br.com.selrotra.abmcontrol.storage.ContactStorage
import br.com.selrotra.abmcontrol.ui.alert.AlertManager
import br.com.selrotra.abmcontrol.ui.recyclerview.adapter.ListContactGroupAdapter
import br.com.selrotra.abmcontrol.ui.recyclerview.adapter.ListContactSelectedGroupAdapter

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_group_participants.*

class GroupParticipantsActivity : AppCompatActivity() {

    private val contactsSelected: MutableList<ModelContact> = arrayListOf()
    private val contacts: MutableList<ModelContact> = arrayListOf()
    // Participants that came in with the intent. Whether this list is empty decides the mode, and
    // the contacts adapter also receives it.
    private val listContactsSelectedsParams: MutableList<ModelContact> = arrayListOf()
    // Lazy, so the adapters are built on first use in setupRecyclerView, after setupGetListContact
    // has filled the contacts list.
    private val adapterContacts by lazy { ListContactGroupAdapter(this, this.contacts,  this.contactsSelected, this.listContactsSelectedsParams) }
    private val adapterContactsSelected by lazy { ListContactSelectedGroupAdapter(this, this.contactsSelected) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_participants)
        // Must run before setupToolbar and setupFAB, since both branch on newGroup().
        setupIntent()
        setupToolbar()
        setupGetListContact()
        setupRecyclerView()
        setupFAB()
    }

    private fun setupIntent() {
        this.intent?.let { intentParams ->
            val responseListParticipants = intentParams.getStringExtra("listParticipants")
            responseListParticipants?.let {
                // A TypeToken keeps the List<ModelContact> element type that Gson needs to
                // deserialize a generic list.
                val listTypeObject = object : TypeToken<List<ModelContact>>() {}.type
                val participants = Gson().fromJson<List<ModelContact>>(responseListParticipants, listTypeObject)

                this.listContactsSelectedsParams.addAll(participants)
            }
        }
    }

    private fun setupFAB() {
        // A new group shows a next arrow, because a details step follows. Editing shows a check
        // mark, because the button finishes right away.
        if(this.newGroup()) groupParticipantsNextStage.setImageResource(R.drawable.ic_arrow_next_white)
        else groupParticipantsNextStage.setImageResource(R.drawable.ic_check_white)

        groupParticipantsNextStage.setOnClickListener {
            if(this.newGroup()) {
                // With nothing selected, no navigation happens and an error alert is shown
                // instead.
                if (contactsSelected.size > 0) {
                    val intent = Intent(this, FinishDetailGroupActivity::class.java)
                    // The selection travels as JSON under the key "params".
                    intent.putExtra("params", Gson().toJson(contactsSelected))
                    startActivity(intent)
                } else {
                    AlertManager(this).showAlert(
                            AlertType.ERROR,
                            getString(R.string.novoGrupoSubtituloToolbar),
                            getString(R.string.mensagemSelecioneParticipantes)
                    )
                }
            }else {
                val result = Intent()
                // The caller reads the chosen contacts back as JSON under "contactsSelected" with
                // RESULT_OK.
                result.putExtra("contactsSelected", Gson().toJson(contactsSelected))
                setResult(Activity.RESULT_OK, result)
                finish()
            }
        }
    }

    private fun setupGetListContact(){
        val contacts = ContactStorage(this).getContacts()
        // A null result from storage leaves the list empty.
        contacts?.let { this.contacts.addAll(it) }
    }

    private fun setupRecyclerView() {
        adapterContacts.setOnClickListener {
            verifyContactPressed(it)
        }
        groupParticipantsListContacts.adapter = adapterContacts

        adapterContactsSelected.setOnClickListener {
            removeContactListContactSelected(it)
        }
        groupParticipantsListContactsSelected.adapter = adapterContactsSelected
    }

    private fun removeContactListContactSelected(contact: ModelContact) {
        // Removal relies on ModelContact equality, and only the first matching entry is removed.
        this.contactsSelected.remove(contact)
        this.notifyLists()
    }

    private fun verifyContactPressed(contact: ModelContact) {
        // Toggles the contact. A contact that is already selected is removed, otherwise it is
        // added.
        if(contactsSelected.contains(contact))
            this.removeContactListContactSelected(contact)
        else
            this.contactsSelected.add(contact)
        this.notifyLists()
    }

    private fun notifyLists() {
        adapterContacts.notifyDataSetChanged()
        adapterContactsSelected.notifyDataSetChanged()
    }

    // No participants passed in means a new group is being created
    private fun newGroup(): Boolean = (this.listContactsSelectedsParams.size == 0)

    private fun setupToolbar() {
        setSupportActionBar(groupParticipantsToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        // A new group gets a title and a subtitle. When editing, the subtitle text becomes the
        // title and there is no subtitle.
        supportActionBar?.title = if(this.newGroup()) getString(R.string.novoGrupo) else  getString(R.string.novoGrupoSubtituloToolbar)
        supportActionBar?.subtitle = if(newGroup()) getString(R.string.novoGrupoSubtituloToolbar) else null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up button closes the screen without setting a result.
        if(android.R.id.home == item.itemId) finish()
        return false
    }

    override fun onPause() {
        super.onPause()
        // Pending requests on the application queue are cancelled whenever the screen pauses.
        applicationQueueRequest?.cancelRequests()
    }
}
