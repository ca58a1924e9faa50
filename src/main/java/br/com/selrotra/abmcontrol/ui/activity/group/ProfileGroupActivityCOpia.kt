/*
 * Shows a chat group's profile (image, name, creator and participant list) and lets the group's
 * owner rename it, change or remove its image, and add or remove participants. The group arrives
 * as JSON in the "params" extra and is decoded into modelChatMain, which the cached name and image
 * are shown from at once. Every server action is queued on applicationQueueRequest, and one
 * listener installed in onStart dispatches each successful response by RequestType back into the
 * UI. After a participant is added or removed, the group info is requested again so the list is
 * rebuilt. Picking an image runs through a permission check, a choice dialog, the camera or
 * gallery, onActivityResult, a Base64 conversion and an upload.
 */
package br.com.selrotra.abmcontrol.ui.activity.group

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.constant.AlertType
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.extension.applicationQueueRequest
import br.com.selrotra.abmcontrol.model.ModelChatMain
import br.com.selrotra.abmcontrol.model.ModelContact
import br.com.selrotra.abmcontrol.model.ModelGroupDetails
import br.com.selrotra.abmcontrol.network.request.RequestDeleteGroupImage
import br.com.selrotra.abmcontrol.network.request.RequestDeleteParticipantGroup
import br.com.selrotra.abmcontrol.network.request.RequestGetGroupInfo
import br.com.selrotra.abmcontrol.network.request.RequestPostGroupAddParticipant
import br.com.selrotra.abmcontrol.network.request.RequestPostImageGroup
import br.com.selrotra.abmcontrol.network.request.RequestPutNameGroup
import br.com.selrotra.abmcontrol.permission.PermissionService
import br.com.selrotra.abmcontrol.storage.UserStorage
import br.com.selrotra.abmcontrol.ui.activity.profile.UserProfileActivity
import br.com.selrotra.abmcontrol.ui.alert.AlertManager
import br.com.selrotra.abmcontrol.ui.dialog.DialogCameraGalery
import br.com.selrotra.abmcontrol.ui.dialog.DialogCustom
import br.com.selrotra.abmcontrol.ui.dialog.DialogImageView
import br.com.selrotra.abmcontrol.ui.recyclerview.adapter.ListContactAdapter
import br.com.selrotra.abmcontrol.utils.Base64Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_profile_group.*

class ProfileGroupActivityCOpia : AppCompatActivity() {

    // Decoded from the "params" extra and null when that extra is absent; the later !! uses in
    // renaming and image upload assume it was set.
    var modelChatMain : ModelChatMain ?= null
    // The adapter is built around this same list object, so the clear and addAll in
    // onResponseGroupInfo change what it shows; the list is also serialized and sent to the
    // participant picker.
    private var participants : MutableList<ModelContact> = arrayListOf()
    internal val adapter : ListContactAdapter by lazy { ListContactAdapter(participants, this) }
    // Read from UserStorage on first use, the first long-press, and kept for the activity's life.
    internal val myUser by lazy { UserStorage(this).getUser() }

    // Request codes that route onRequestPermissionsResult and onActivityResult, so they must stay
    // distinct from each other.
    private val KEY_PERMISSION_CAMERA = 4832
    private val KEY_START_CAMERA = 2345
    private val KEY_START_GALLERY = 2453
    private val KEY_START_ADD_CONTACT = 3424

    // Base64 of the image just chosen; set in onActivityResult, uploaded by setBitmapInImageView
    // and cleared by setImageDefaultImageView.
    private var imageGroup: String?= null
    private var imageUri : Uri?= null
    // Stays 0 until group info arrives, and the long-press check requires it to be above 0, so no
    // removal is offered before then.
    var idCreatedBy = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_group)
        // The camera's photo is read from imageUri, which must outlive a recreation of the screen.
        imageUri = savedInstanceState?.getParcelable("imageUri")

        // Only with the extra present is the group info requested and the cached name and image
        // shown while the server answers.
        intent?.getStringExtra("params")?.apply {
            modelChatMain = Gson().fromJson(this, object : TypeToken<ModelChatMain>(){}.type)
            setupRequestInitial()
            populateInfoBasic()
        }

        // These run after decoding because setupClickGroupImage attaches its listener only when
        // modelChatMain is already set.
        setupBackButton()
        setupAddContact()
        setupClickButtonCamera()
        setupClickGroupImage()
    }

    override fun onStart() {
        super.onStart()
        // Installing the handler here means it is set again each time the screen returns to the
        // foreground, after onPause has called cancelRequests.
        setupQueueRequest()
    }

    // Queues RequestGetGroupInfo for the group id with the loading indicator shown; does nothing
    // when the model or its id is null. It also refreshes the list after participants change.
    private fun setupRequestInitial() {
        modelChatMain?.let {main ->
            main.id?.apply {
                runOnUiThread {
                    applicationQueueRequest?.showLoading(this@ProfileGroupActivityCOpia)
                    applicationQueueRequest?.addRequestQueue(RequestGetGroupInfo(this))
                }
            }
        }
    }

    // Installed only once group info reports meuGrupo true. Inside main.id?.apply, the bare this
    // is the group id passed to RequestPutNameGroup.
    private fun setupClickEditName() {
        profileGroupLayoutBackgroundName.setOnClickListener {
            modelChatMain?.let {main ->
                main.id?.apply {
                    DialogCustom(this@ProfileGroupActivityCOpia)
                        .setLabelPositiveButton(getString(R.string.alterar))
                        .setLabelNegativeButton(getString(R.string.cancelar))
                        .setHintInput(getString(R.string.seuNome))
                        .setTextInput(modelChatMain!!.nome!!)
                        .setCallback {
                            runOnUiThread {
                                applicationQueueRequest?.showLoading(this@ProfileGroupActivityCOpia)
                                applicationQueueRequest?.addRequestQueue(RequestPutNameGroup(it, this))
                            }
                            // Set before the response comes back, so populateInfoBasic, run on
                            // CHAT_GROUP_UPDATE_NAME success, displays the new name.
                            modelChatMain!!.nome = it
                        }
                        .setTitle(getString(R.string.nomeGrupo))
                        .show()
                }
            }
        }
    }

    private fun setupClickGroupImage() {
        modelChatMain?.let {model ->
            profileGroupImage.setOnClickListener {
                // model is the same object as modelChatMain, so imagem is read at click time and
                // reflects a later upload or removal.
                val dialog = DialogImageView.newInstance(model.imagem, model.nome, 1)
                dialog.show(supportFragmentManager, "")
            }
        }
    }

    private fun populateInfoBasic() {
        setupImageGroup(modelChatMain?.imagem)
        setGroupName(modelChatMain?.nome)
    }

    // The server's group name replaces the one from params, and meuGrupo decides whether owner
    // controls appear. The participant list, its count and the adapter binding are rebuilt on
    // every group-info response.
    private fun onResponseGroupInfo(groupInfo : ModelGroupDetails) {
        runOnUiThread {
            adapter.notifyDataSetChanged()
            setGroupName(groupInfo.descricaoGrupo)
            setCreatedBy(groupInfo.criadoPorNome)
            idCreatedBy = groupInfo.criadoPorId
            setupVisibilityButtonAddContactAndCamera(groupInfo.meuGrupo)
            participants.clear()
            participants.addAll(groupInfo.participantes)
            setQuantityParticipants(groupInfo.participantes.size)
            setupRecyclerViewParticipants()
        }
    }

    // Runs on each group-info response, so the long-press and click listeners are set again on the
    // same adapter each time.
    private fun setupRecyclerViewParticipants() {
        adapter.setOnlongClickListenet {contact ->
            modelChatMain?.id?.let { idGroup ->
                myUser?.id?.apply {
                    // Removal is offered only when the user is the creator and the pressed contact
                    // is someone else. For example, with user id "7" and idCreatedBy 7, pressing
                    // contact 12 opens the dialog and pressing contact 7 shows the self-removal
                    // error. With idCreatedBy 3, no press does anything.
                    if(idCreatedBy > 0  && this.toInt() == idCreatedBy && contact.id != this.toInt()) {
                        //excluir participante
                        val labelSelected = getString(R.string.mensagemRemoverParticipante).replace("$1", contact.nome.toUpperCase())
                        DialogCustom(this@ProfileGroupActivityCOpia)
                            .setLabelPositiveButton(getString(R.string.excluir))
                            .setLabelNegativeButton(getString(R.string.cancelar))
                            .setCallback {
                                runOnUiThread {
                                    applicationQueueRequest?.showLoading(this@ProfileGroupActivityCOpia)
                                    // A single id wrapped in a list; a
                                    // CHAT_GROUP_DELETE_PARTICIPANT success reloads the group
                                    // info.
                                    applicationQueueRequest?.addRequestQueue(RequestDeleteParticipantGroup(listOf(contact.id), idGroup))
                                }
                            }
                            .setInvisibleEdit()
                            .setActivePositiveButton()
                            .setTitle(getString(R.string.excluirContato))
                            .setMessage(labelSelected)
                            .show()
                    } else if (contact.id == this.toInt()) {
                        if(this.toInt() == idCreatedBy){
                            AlertManager(this@ProfileGroupActivityCOpia).showAlert(AlertType.ERROR, message = getString(R.string.mensagemAutoExcluirGrupo))
                        }
                    }
                }
            }
        }

        runOnUiThread {
            adapter.setOnClickListener {
                val intent = Intent(this@ProfileGroupActivityCOpia, UserProfileActivity::class.java)
                // A direct-chat model for the tapped contact with no chat id and tipo 0, passed
                // under the same "params" key this activity reads.
                val main = ModelChatMain(
                    id = null, tipo = 0, idParticipante = it.id,
                    nome = it.nome,
                    imagem = it.foto, horaUltimaMensagem = null, ultimaMensagem = null, tipoUltimaMensagem = null,
                    hashUser = it.hash,
                    numeroCelular = it.numeroCelular)

                intent.putExtra("params", Gson().toJson(main))
                startActivity(intent)
            }
            // Assigned on every response, so the RecyclerView is bound to the one lazily built
            // adapter.
            profileGrupRecyclerViewParticipants.adapter = adapter
        }
    }

    private fun setQuantityParticipants(quantity : Int) {
        runOnUiThread {
            profileGroupQuantityParticipants.text = quantity.toString()
        }
    }

    private fun setupVisibilityButtonAddContactAndCamera(myGroup: Boolean) {
        // A false value changes nothing, so the controls keep whatever visibility the layout gives
        // them.
        if(myGroup){
            runOnUiThread {
                profileGroupFABCamera.show()
                profileGroupAddContact.visibility = View.VISIBLE
                profileGroupIcEdit.visibility = View.VISIBLE
                setupClickEditName()
            }
        }
    }

    private fun setCreatedBy(createdBy : String) {
        runOnUiThread {
            // The "$1" placeholder in the criadoPor string is replaced with the creator's name.
            profileGroupCreatedBy.text = getString(R.string.criadoPor).replace("$1", createdBy)
            profileGroupCreatedBy.visibility = View.VISIBLE
        }
    }

    private fun setGroupName(name : String?) {
        profileGroupName.text  = name
    }

    // A null image falls back to the default picture, which also clears the stored image state.
    private fun setupImageGroup(image: String?) {
        runOnUiThread {
            if(image != null){
                Picasso.get().load(image).into(profileGroupImage)
            } else {
                setImageDefaultImageView()
            }
        }
    }

    // The view changes are posted to the UI thread, but the three fields below are cleared right
    // away on the calling thread.
    private fun setImageDefaultImageView() {
        runOnUiThread {
            profileGroupImage.setBackgroundResource(R.color.backgroundButtonAddGroup)
            profileGroupImage.setImageResource(R.drawable.ic_group_default_white)
        }

        imageUri = null
        imageGroup = null
        modelChatMain?.imagem = null
    }

    private fun setupClickButtonCamera() {
        profileGroupFABCamera.setOnClickListener {
            val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            // The result is handled in onRequestPermissionsResult under KEY_PERMISSION_CAMERA.
            PermissionService(this, KEY_PERMISSION_CAMERA).verifyPermissions(permissions)
        }
    }

    private fun setupAddContact() {
        profileGroupAddContact.setOnClickListener {
            val intent = Intent(this, GroupParticipantsActivity::class.java)
            // The picker receives the current participants as JSON and returns its choice under
            // "contactsSelected" with KEY_START_ADD_CONTACT.
            intent.putExtra("listParticipants", Gson().toJson(participants))
            startActivityForResult(intent, KEY_START_ADD_CONTACT)
        }
    }

    private fun setupBackButton() {
        profileGroupBackButton.setOnClickListener {
            finish()
        }
    }

    private fun openCamera() {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, "Imagem para Perfil")
        values.put(MediaStore.Images.Media.DESCRIPTION, "De sua Camera")
        // An empty MediaStore entry gives the camera a URI to write the full photo to. The URI is
        // kept in imageUri so onActivityResult can read it.
        imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

        val cameraPicture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        cameraPicture.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)


        startActivityForResult(cameraPicture, KEY_START_CAMERA)
    }

    private fun openGallery() {
        val galery = Intent(Intent.ACTION_PICK)
        // Restricts the pick to images; the chosen content URI comes back in data.data.
        galery.type = "image/*"

        startActivityForResult(galery, KEY_START_GALLERY )
    }

    private fun removeImageProfile() {
        modelChatMain?.id?.apply {
            runOnUiThread {
                applicationQueueRequest?.showLoading(this@ProfileGroupActivityCOpia)
                // A CHAT_GROUP_DELETE_PHOTO success resets the view and the stored image to the
                // default.
                applicationQueueRequest?.addRequestQueue(RequestDeleteGroupImage(this))
            }
        }

    }

    //result para retornar o select participants
    private fun setupResultSelectParticipants(paramContacts: String?) {
        paramContacts?.apply {
                // The selected contacts are reduced to their ids, so contacts 4 and 9 become [4,
                // 9] in one add request. Unlike the other actions, no loading indicator is shown
                // here.
                val contactsNew = Gson().fromJson<List<ModelContact>>(this, object : TypeToken<List<ModelContact>>(){}.type)
                val listParticipants : MutableList<Int> = arrayListOf()

                contactsNew.forEach {
                    listParticipants.add(it.id)
                }

                modelChatMain?.id?.apply {
                    applicationQueueRequest?.addRequestQueue(RequestPostGroupAddParticipant(this, listParticipants))
                }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when(requestCode) {
            KEY_START_CAMERA -> {
                if(resultCode == Activity.RESULT_OK) {
                    // Relies on imageUri having been set by openCamera or restored in onCreate
                    // after a recreation.
                    imageGroup = Base64Utils.getBase64FromUri(this, imageUri!!)
                    setBitmapInImageView()
                } else {
                    // A cancelled capture leaves its empty MediaStore entry, which is removed.
                    imageUri?.let { contentResolver.delete(it, null, null) }
                }
            }

            KEY_START_GALLERY -> {
                if(resultCode == Activity.RESULT_OK && data != null){
                    val uri = data.data!!
                    imageGroup = Base64Utils.getBase64FromUri(this, uri)
                    setBitmapInImageView()
                }
            }

            KEY_START_ADD_CONTACT -> {
                if(resultCode == Activity.RESULT_OK && data != null) {
                    with(data.extras) {
                        // With no extras, a null string is passed and
                        // setupResultSelectParticipants does nothing.
                        setupResultSelectParticipants(this?.getString("contactsSelected"))
                    }
                }
            }
        }
    }

    private fun setBitmapInImageView() {
        imageGroup?.apply {
            // The decoded preview is shown at once, before the upload finishes. A
            // CHAT_GROUP_ALTER_PHOTO success then stores the server's image value in
            // modelChatMain.
            profileGroupImage.setImageBitmap(Base64Utils.getBitmapFromBase64(this))
            runOnUiThread {
                applicationQueueRequest?.showLoading(this@ProfileGroupActivityCOpia)
                applicationQueueRequest?.addRequestQueue(RequestPostImageGroup(this, modelChatMain!!.id!!))
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if(requestCode == KEY_PERMISSION_CAMERA) {
            // Only the first result, for CAMERA (first in the requested array), is checked; if it
            // is denied, nothing happens.
            if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                DialogCameraGalery(this).setVisibleRemove()
                    .setOnClickCamera {
                        openCamera()
                    }
                    .setOnClickGalery {
                        openGallery()
                    }
                    .setOnClickRemove {
                        removeImageProfile()
                    }.show()
            }
        }
    }

    private fun setupQueueRequest() {
        // Failures show the server's msg, or a generic message when msg is null. Participant
        // changes reload the whole group info, and types not listed are ignored.
        applicationQueueRequest?.setOnResponseListener { response, requestType ->
            if(response.status) {
                Log.e("HUSS", "$requestType - ${response.data}")
                when(requestType){
                    RequestType.CHAT_GROUP_INFO -> {
                        onResponseGroupInfo(RequestGetGroupInfo.responseRequest(response.data))
                    }

                    RequestType.CHAT_GROUP_UPDATE_NAME -> {
                        // modelChatMain.nome was already updated by the rename callback, so this
                        // shows the new name with the current image.
                        populateInfoBasic()
                    }

                    RequestType.CHAT_GROUP_ALTER_PHOTO -> {
                        modelChatMain?.imagem = RequestPostImageGroup.responseRequest(response.data)
                    }

                    RequestType.CHAT_GROUP_DELETE_PHOTO -> {
                        setImageDefaultImageView()
                    }

                    RequestType.CHAT_GROUP_ADD_PARTICIPANT ->{
                        setupRequestInitial()
                    }

                    RequestType.CHAT_GROUP_DELETE_PARTICIPANT -> {
                        setupRequestInitial()
                    }

                    else -> {}
                }
            } else {
                AlertManager(this).showAlert(AlertType.ERROR, message = if(response.msg != null) response.msg else resources.getString(R.string.algoErradoAconteceu))
                Log.e("HUSS", response.msg ?: "")
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Paired with the read in onCreate, so a pending camera capture keeps its target URI.
        outState.putParcelable("imageUri", imageUri)
    }

    override fun onPause() {
        super.onPause()
        // Runs whenever the screen leaves the foreground, including while the camera, gallery or
        // participant picker is open.
        applicationQueueRequest?.cancelRequests()
    }
}
