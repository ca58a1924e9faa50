/*
 * Shows a chat group's profile (name, image, creator and participant count and list) and lets the
 * group's creator rename it, change or remove its image, and add or remove participants. The group
 * arrives as JSON under the "params" extra. setupIntent parses it into myModelChatMain and queues
 * a group info request. Every edit likewise shows a loading indicator and queues a request on the
 * shared applicationQueueRequest. The listener set in setupResponseRequest routes each successful
 * answer by RequestType to an onResponse method, which updates myModelChatMain or
 * myModelGroupDetails and redraws the views. Creator-only controls appear only after the group
 * info response, since they compare the stored user's id with criadoPorId.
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
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.constant.AlertType
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.extension.applicationQueueRequest
import br.com.selrotra.abmcontrol.model.ModelChatMain
import br.com.selrotra.abmcontrol.model.ModelContact
import br.com.selrotra.abmcontrol.model.ModelGroupDetails
import br.com.selrotra.abmcontrol.model.ModelUser
import br.com.selrotra.abmcontrol.network.request.RequestDeleteGroupImage
import br.com.selrotra.abmcontrol.network.request.RequestDeleteParticipantGroup
import br.com.selrotra.abmcontrol.network.request.RequestGetGroupInfo
import br.com.selrotra.abmcontrol.network.request.RequestPostGroupAddParticipant
import br.com.selrotra.abmcontrol.network.request.RequestPostImageGroup
import br.com.selrotra.abmcontrol.network.request.RequestPutNameGroup
import br.com.selrotra.abmcontrol.permission.PermissionService
import br.com.selrotra.abmcontrol.storage.UserStorage
import br.com.selrotra.abmcontrol.ui.activity.home.HomeActivity
import br.com.selrotra.abmcontrol.ui.activity.profile.UserProfileActivity
import br.com.selrotra.abmcontrol.ui.alert.AlertManager
import br.com.selrotra.abmcontrol.ui.dialog.DialogCameraGalery
import br.com.selrotra.abmcontrol.ui.dialog.DialogCustom
import br.com.selrotra.abmcontrol.ui.dialog.DialogImageView
import br.com.selrotra.abmcontrol.ui.recyclerview.adapter.ListContactAdapter
import br.com.selrotra.abmcontrol.utils.Base64Utils

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso

/**
 * Keeps the group in two models: myModelChatMain, taken from the launching intent (id, name,
 * image), and myModelGroupDetails, taken from the server (creator and participants).
 */
class ProfileGroupActivity : AppCompatActivity() {

    //KEYS
    private val KEY_START_ADD_CONTACT = 543
    private val KEY_START_GALLERY = 654

    private val KEY_START_CAMERA = 234
    private val KEY_PERMISSION_CAMERA = 123

    //OBJECTS
    private var imageUri: Uri? = null
    /**
     * Null until setupIntent parses "params"; every request-sending method does nothing while this
     * or its id is null.
     */
    private var myModelChatMain: ModelChatMain? = null
    /**
     * Set only by onResponseGroupInfo; until then long-clicking a participant and opening the
     * participant picker do nothing.
     */
    private var myModelGroupDetails: ModelGroupDetails? = null
    /**
     * Given to the adapter when it is created; updateRecyclerView clears and refills this same
     * instance and then notifies the adapter.
     */
    private val listParticipants: MutableList<ModelContact> = mutableListOf()
    /**
     * Read once from UserStorage on first use; its id, converted with toInt, is compared with
     * criadoPorId to decide every creator-only action.
     */
    private val myUser: ModelUser? by lazy {
        UserStorage(this@ProfileGroupActivity).getUser()
    }

    //ADAPTERS
    private val adapterListParticipants: ListContactAdapter by lazy {
        ListContactAdapter(listParticipants, this@ProfileGroupActivity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_group)
        // The camera's photo is read from imageUri, which must outlive a recreation of the screen.
        imageUri = savedInstanceState?.getParcelable("imageUri")

        setupBackButton()
        // The request queued by setupIntent can answer before onStart, so this instance listens from here.
        setupResponseRequest()
        // Fills the name and image at once from the passed model, then queues the info request
        // whose response completes the rest of the screen.
        setupIntent()
        setupRecyclerViewParticipants()
        setupImageGroupClick()

    }

    /**
     * Registers this screen as the queue's response listener each time it becomes visible, pairing
     * with onPause, which cancels queued requests.
     */
    override fun onStart() {
        super.onStart()
        setupResponseRequest()
    }

    private fun setupRecyclerViewParticipants(){
        adapterListParticipants.setOnClickListener {
            openProfileContact(it)
        }
        // Removal is offered only when the current user created the group and the pressed contact
        // is someone else; every other case shows the not-allowed toast. Example: user 7 and
        // creator 7 pressing contact 9 get the confirmation, while pressing contact 7 gets the
        // toast.
        adapterListParticipants.setOnlongClickListenet {
            myModelGroupDetails?.let { details ->
                if (myUser?.id?.toInt() == details.criadoPorId) {
                    if (myUser == null || myUser?.id?.toInt() != it.id) {
                        showDeletionAlertConfirmation(it)
                    } else {
                        showToastNotAllowedExclude()
                    }
                } else {
                    showToastNotAllowedExclude()
                }
            }
        }

        val rvParticipants = findViewById<RecyclerView>(R.id.profileGrupRecyclerViewParticipants)
        rvParticipants.adapter = adapterListParticipants

    }

    /**
     * If the extra is missing or Gson yields null, nothing is shown and no request is queued.
     */
    private fun setupIntent() {
        intent?.let { mIntent ->
            if (mIntent.hasExtra("params")) {
                val jsonModelChatMain = mIntent.getStringExtra("params")

                Gson().fromJson<ModelChatMain>(
                    jsonModelChatMain,
                    object : TypeToken<ModelChatMain>() {}.type
                )?.let {
                    myModelChatMain = it
                    setNameGroup()
                    setImageInImageView()
                    getInfoGroup()
                }
            }
        }
    }

    /**
     * Only queues the request; the answer comes back through the setupResponseRequest listener as
     * CHAT_GROUP_INFO and is handled by onResponseGroupInfo.
     */
    private fun getInfoGroup() {
        myModelChatMain?.let { chatMain ->
            chatMain.id?.let { id ->
                applicationQueueRequest?.showLoading(this)
                applicationQueueRequest?.addRequestQueue(RequestGetGroupInfo(id))
            }
        }
    }

    /**
     * Stores the details first, then posts the view work with runOnUiThread so it runs on the main
     * thread whichever thread delivers the response. Each setupButton call receives criadoPorId so
     * it can compare it with myUser.
     */
    private fun onResponseGroupInfo(modelGropDetail: ModelGroupDetails?) {
        modelGropDetail?.let {
            myModelGroupDetails = it

            runOnUiThread {
                updateRecyclerView(it.participantes)
                setQuantityParticipants()
                setCreatedBy()
                setupButtonEditNameGroup(it.criadoPorId)
                setupButtonSelectImage(it.criadoPorId)
                setupButtonAddparticipant(it.criadoPorId)
            }
        }
    }

    /**
     * Replaces the rows with the given list and redraws them all; expects a non-null list.
     */
    fun updateRecyclerView(list: List<ModelContact>?) {
        listParticipants.clear()
        listParticipants.addAll(list!!)
        adapterListParticipants.notifyDataSetChanged()
    }

    //Imagem do grupo
    private fun setupImageGroupClick() {
        findViewById<ImageView>(R.id.profileGroupImage).setOnClickListener {
            openImageGroup()
        }
    }

    /**
     * Reads imagem and nome from myModelChatMain, which the photo and name response handlers keep
     * current, so the dialog shows the latest values.
     */
    private fun openImageGroup() {
        myModelChatMain?.let {
            DialogImageView.newInstance(it.imagem, it.nome, 1)
                .show(supportFragmentManager, "")
        }
    }

    //Ao clicar em um contato
    private fun openProfileContact(modelContact : ModelContact) {

        // Builds a ModelChatMain from the contact's id, name, photo, hash and phone number and
        // passes it as JSON under "params", the key this screen also reads in setupIntent.
        val mIntent = Intent(this, UserProfileActivity::class.java)
        val params = ModelChatMain(
            null,
            0,
            modelContact.id,
            modelContact.nome,
            modelContact.foto,
            null,
            null,
            null,
            modelContact.hash,
            modelContact.numeroCelular
        )
        mIntent.putExtra("params", Gson().toJson(params))
        startActivity(mIntent)
    }

    //Ao Segurar um contato
    private fun showDeletionAlertConfirmation(user: ModelContact) {
        // The uppercased name replaces the "$1" placeholder in the message resource, so "Ana"
        // appears as "ANA".
        val nameUpper = user.nome.toUpperCase()

        val mensagem =
            resources.getString(R.string.mensagemRemoverParticipante).replace("$1", nameUpper)

        // The text input is hidden; confirming calls removeParticipantGroup with this contact's
        // id.
        DialogCustom(this)
            .setLabelPositiveButton(getString(R.string.excluir))
            .setLabelNegativeButton(getString(R.string.cancelar))
            .setCallback { removeParticipantGroup(user.id) }
            .setInvisibleEdit()
            .setActivePositiveButton()
            .setTitle(resources.getString(R.string.excluirContato))
            .setMessage(mensagem)
            .show()
    }

    private fun showToastNotAllowedExclude(){
        Toast.makeText(this, resources.getString(R.string.mensagemNaoPermitidoSeExluirGrupo), Toast.LENGTH_LONG).show()
    }

    /**
     * Sends a one-element id list together with the group id; the reply, parsed as a list of
     * contacts, goes to onResponseDeleteParticipant.
     */
    private fun removeParticipantGroup(idUser : Int){

        myModelChatMain?.let {
            it.id?.let { idGroup ->
                applicationQueueRequest?.showLoading(this)
                applicationQueueRequest?.addRequestQueue(
                    RequestDeleteParticipantGroup(
                        listOf(idUser),
                        idGroup
                    )
                )
            }
        }

    }

    /**
     * The parameter shadows the field of the same name. The server's list is copied into
     * myModelGroupDetails first, because setQuantityParticipants and the participant picker read
     * that list and not the adapter's. If details or participantes is null, the rows still update
     * but the count shows 0.
     */
    private fun onResponseDeleteParticipant(listParticipants : List<ModelContact>) {
        myModelGroupDetails?.participantes?.let {
            it.clear()
            it.addAll(listParticipants)
        }

        runOnUiThread {
            updateRecyclerView(listParticipants)
            setQuantityParticipants()
        }
    }

    //Add Contatos
    fun setupButtonAddparticipant(idCriador : Int) {
        // For anyone but the creator, nothing is changed here.
        if (myUser?.id?.toInt() == idCriador) {
            findViewById<CardView>(R.id.profileGroupAddContact)?.let {
                it.setOnClickListener {
                    openActivitySelectParticipants()
                }
                it.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Passes the current participants as JSON under "listParticipants"; the picker's answer
     * returns to onActivityResult under KEY_START_ADD_CONTACT.
     */
    private fun openActivitySelectParticipants(){
        myModelGroupDetails?.participantes?.let {
            val mIntent = Intent(this, GroupParticipantsActivity::class.java)
            mIntent.putExtra("listParticipants", Gson().toJson(it))
            startActivityForResult(mIntent, KEY_START_ADD_CONTACT)
        }
    }

    /**
     * Reduces the picked contacts to their ids before queueing; an empty selection still sends a
     * request with an empty id list.
     */
    private fun addContactsInGroup(jsonListParticipants : String){
        val listIdsContacts = getListIdsContactsSelected(jsonListParticipants)

        myModelChatMain?.let {
            it.id?.let { idGroup ->
                applicationQueueRequest?.showLoading(this)
                applicationQueueRequest?.addRequestQueue(
                    RequestPostGroupAddParticipant(
                        idGroup,
                        listIdsContacts
                    )
                )

            }
        }

    }

    /**
     * Follows the same path as onResponseDeleteParticipant: the server's full list replaces both
     * the details copy and the adapter rows.
     */
    private fun onResponseAddParticipants(listParticipants : List<ModelContact>) {
        myModelGroupDetails?.participantes?.let {
            it.clear()
            it.addAll(listParticipants)
        }

        runOnUiThread {
            updateRecyclerView(listParticipants)
            setQuantityParticipants()
        }
    }

    /**
     * Example: JSON holding contacts with ids 4 and 9 yields [4, 9]; the JSON text null yields an
     * empty list.
     */
    private fun getListIdsContactsSelected(jsonListParticipants: String) : List<Int> {
        val listIdsContacts : MutableList<Int> = mutableListOf()

        Gson().fromJson<MutableList<ModelContact>>(
            jsonListParticipants,
            object : TypeToken<MutableList<ModelContact>>() {}.type
        )?.let {
            it.forEach {
                listIdsContacts.add(it.id)
            }
        }

        return listIdsContacts

    }

    //Image
    fun setupButtonSelectImage(idCriador : Int) {
        // FloatingActionButton.show() reveals the button with its show animation instead of
        // setting its visibility.
        if (myUser?.id?.toInt() == idCriador) {
            findViewById<FloatingActionButton>(R.id.profileGroupFABCamera)?.let {
                it.setOnClickListener {
                    clickFABEditImageGroup()
                }
                it.show()
            }
        }
    }

    /**
     * Asks for camera and storage permissions under KEY_PERMISSION_CAMERA; the image dialog is
     * opened only from onRequestPermissionsResult, when that result arrives with this code and a
     * granted first entry.
     */
    private fun clickFABEditImageGroup(){
        val listPermission = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        PermissionService(this@ProfileGroupActivity, KEY_PERMISSION_CAMERA)
            .verifyPermissions(listPermission)
    }

    //Open Camera
    private fun openCamera() {

        // Creates an empty MediaStore image entry and hands its URI to the camera as EXTRA_OUTPUT,
        // so the photo is written there and read back from imageUri. If insert returns null, the
        // capture still starts, and a RESULT_OK then shows the capture error alert.
        val values = ContentValues()
        imageUri = contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
        )

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        startActivityForResult(intent, KEY_START_CAMERA)
    }

    /**
     * The chosen image's URI returns in the result Intent's data, not in imageUri.
     */
    private fun openGallery() {
        Intent(Intent.ACTION_PICK).apply {
            type = "image/*"
            startActivityForResult(this, KEY_START_GALLERY)
        }
    }

    /**
     * Uploads the image as a Base64 string with the group id; the URL in the reply replaces the
     * displayed image in onResponseAlterPhoto.
     */
    private fun saveImageGroup(imageBase64: String) {
        val chat = myModelChatMain ?: return
        chat.id?.let { id ->
            applicationQueueRequest?.showLoading(this)
            applicationQueueRequest?.addRequestQueue(
                RequestPostImageGroup(
                    imageBase64,
                    id
                )
            )
        }
    }

    /**
     * imageUri is cleared only after a successful upload, so the saved instance state stops
     * carrying that capture's URI.
     */
    private fun onResponseAlterPhoto(url : String) {

        myModelChatMain?.imagem = url

        runOnUiThread{
            setImageInImageView()
        }

        imageUri = null
    }

    /**
     * Started from the dialog's remove option; the response is handled by its type alone, and no
     * data is read from it.
     */
    private fun removeImageProfile() {
        myModelChatMain?.let { chatMain ->
            chatMain.id?.let {
                applicationQueueRequest?.showLoading(this)
                applicationQueueRequest?.addRequestQueue(
                    RequestDeleteGroupImage(
                        it
                    )
                )
            }
        }
    }

    /**
     * With imagem null, setImageInImageView falls back to applyImageDefault.
     */
    private fun onResponseRemovePhoto() {
        myModelChatMain?.imagem = null

        runOnUiThread{
            setImageInImageView()
        }
    }

    //Alterar Nome
    fun setupButtonEditNameGroup(idCriador : Int) {
        // Shows the edit icon and makes the whole name background clickable, for the creator only.
        if (myUser?.id?.toInt() == idCriador) {
            findViewById<ImageView>(R.id.profileGroupIcEdit).let {
                it.visibility = View.VISIBLE
                findViewById<View>(R.id.profileGroupLayoutBackgroundName).setOnClickListener {
                    clickLayoutEditName()
                }
            }
        }
    }

    /**
     * Opens only when the group already has a name, which prefills the input; confirming calls
     * setNewName.
     */
    private fun clickLayoutEditName(){
        myModelChatMain?.nome?.let {
            DialogCustom(this)
                .setLabelPositiveButton(getString(R.string.alterar))
                .setLabelNegativeButton(getString(R.string.cancelar))
                .setHintInput(getString(R.string.seuNome))
                .setTextInput(it)
                .setCallback { setNewName(it) }
                .setTitle(getString(R.string.nomeGrupo))
                .show()
        }
    }

    /**
     * The shown name changes only after the server answers, in onResponseEditName, and uses the
     * name that the response returns.
     */
    private fun setNewName(name: String) {
        myModelChatMain?.let { chatMain ->
            chatMain.id?.let { id ->
                applicationQueueRequest?.showLoading(this)
                applicationQueueRequest?.addRequestQueue(
                    RequestPutNameGroup(
                        name,
                        id
                    )
                )
            }

        }
    }

    /**
     * Stores the server's name in myModelChatMain so the image dialog and later edits use it, then
     * redraws the title.
     */
    private fun onResponseEditName(nameGroup : String) {
        myModelChatMain?.let {
            it.nome = nameGroup
            setNameGroup()
        }
    }

    //Informacoes gerais
    fun setCreatedBy() {
        // Puts the creator's name in place of "$1" in the criadoPor string; without a creator
        // name, the text is left as it is.
        myModelGroupDetails?.criadoPorNome?.let { criadoPorNome ->
            findViewById<TextView>(R.id.profileGroupCreatedBy).let {
                val nameCreatedBy = resources.getString(R.string.criadoPor).replace("$1", criadoPorNome)
                it.text = nameCreatedBy
            }
        }
    }

    //NumeroParticipantes
    fun setQuantityParticipants() {
        // Counts myModelGroupDetails's list, which is why each response handler updates that list
        // before calling this; it shows 0 until details arrive.
        val quantity = myModelGroupDetails?.participantes?.size ?: 0
        findViewById<TextView>(R.id.profileGroupQuantityParticipants).let {
            it.text = "${quantity}"
        }
    }

    private fun setNameGroup() {
        findViewById<TextView>(R.id.profileGroupName).let {
            it.text = myModelChatMain?.nome
        }
    }

    private fun setImageInImageView() {
        // A non-null imagem is loaded by URL with Picasso. The elvis applies only when imagem is
        // null, because the let block's result, Unit, is never null.
        myModelChatMain?.imagem?.let { url ->
            Picasso.get().load(url).into(findViewById<ImageView>(R.id.profileGroupImage))
        } ?: applyImageDefault()
    }

    /**
     * Sets a colored background and the white default group icon.
     */
    private fun applyImageDefault() {
        findViewById<ImageView>(R.id.profileGroupImage).let {
            it.setBackgroundResource(R.color.backgroundButtonAddGroup)
            it.setImageResource(R.drawable.ic_group_default_white)
        }
    }

    //Botao VOLTAR
    private fun setupBackButton() {
        findViewById<CardView>(R.id.profileGroupBackButton).setOnClickListener {
            closeActivity()
        }
    }

    /**
     * With a "url" extra, HomeActivity is started with FLAG_ACTIVITY_CLEAR_TOP, clearing any
     * activities above an existing HomeActivity instance; in every case this screen then finishes.
     */
    private fun closeActivity() {
        if (intent.hasExtra("url")) {
            Intent(this, HomeActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(this)
            }
        }
        finish()
    }

    /**
     * Offers the camera, the gallery and removal of the current image; each option starts its own
     * request or result flow.
     */
    private fun handlerResultPermissionCamera() {
        DialogCameraGalery(this@ProfileGroupActivity)
            .setVisibleRemove()
            .setOnClickCamera { openCamera() }
            .setOnClickGalery { openGallery() }
            .setOnClickRemove { removeImageProfile() }
            .show()
    }

    /**
     * Shown when the camera reports success but there is no imageUri to read.
     */
    private fun showAlertErrorCaptureImage() {
        AlertManager(this)
            .showAlert(
                AlertType.ERROR,
                null,
                getString(R.string.mensagemErroCapturaFoto)
            )
    }

    //OVERRIDES
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Camera and gallery both end in a Base64 upload. Any result other than RESULT_OK, such as
        // a cancelled pick, uploads nothing; a cancelled capture only removes its empty entry.
        if (requestCode == KEY_START_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                imageUri?.let {
                    saveImageGroup(Base64Utils.getBase64FromUri(this@ProfileGroupActivity, it))
                } ?: showAlertErrorCaptureImage()
            } else {
                // A cancelled capture leaves its empty MediaStore entry, which is removed.
                imageUri?.let { contentResolver.delete(it, null, null) }
            }
        }

        // A gallery result without a data URI is ignored.
        if (requestCode == KEY_START_GALLERY) {
            if (resultCode == Activity.RESULT_OK) {
                data?.data?.let {
                    saveImageGroup(Base64Utils.getBase64FromUri(this, it))
                }
            }
        }

        // Expects the picker's selection as a JSON contact list under "contactsSelected", which
        // getListIdsContactsSelected then reduces to ids.
        if (requestCode == KEY_START_ADD_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                data?.extras?.let { extra ->
                    extra.getString("contactsSelected")?.let {
                        addContactsInGroup(it)
                    }
                }
            }
        }
    }

    /**
     * Saves the pending capture URI, which is null once an upload has finished.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("imageUri", imageUri)
    }

    /**
     * Sends the system back press through closeActivity, so it behaves like the back card.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        closeActivity()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == KEY_PERMISSION_CAMERA) {
            // Only the first entry of grantResults is checked; an empty array, as on a cancelled
            // permission request, opens nothing.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                handlerResultPermissionCamera()
            }
        }
    }

    /**
     * Cancels the shared queue's requests whenever this screen pauses, which also happens while
     * the camera, gallery or participant picker is in front.
     */
    override fun onPause() {
        super.onPause()
        applicationQueueRequest?.cancelRequests()
    }

    //REQUEST
    private fun setupResponseRequest() {

        Log.e("HUSS", "OUVINDO RESPOSTAS PARA REQUESTS DE TAREFAS DO GRUPO")

        // One listener handles all group requests. On a true status, RequestType picks the parser
        // and handler, a null parse result skips the handler, and types not listed are ignored. On
        // a false status, the response's msg is shown, or a generic message when msg is null.
        applicationQueueRequest?.setOnResponseListener { modelResponseRequest, requestType ->
            if (modelResponseRequest.status) {
                when (requestType) {
                    RequestType.CHAT_GROUP_INFO -> {
                        RequestGetGroupInfo.responseRequest(modelResponseRequest.data)
                            ?.let { onResponseGroupInfo(it) }
                    }
                    RequestType.CHAT_GROUP_UPDATE_NAME -> {
                        RequestPutNameGroup.responseRequest(modelResponseRequest.data)
                            ?.let { onResponseEditName(it) }
                    }
                    RequestType.CHAT_GROUP_ALTER_PHOTO -> {
                        RequestPostImageGroup.responseRequest(modelResponseRequest.data)
                            ?.let { onResponseAlterPhoto(it) }
                    }
                    RequestType.CHAT_GROUP_DELETE_PHOTO -> {
                        onResponseRemovePhoto()
                    }
                    RequestType.CHAT_GROUP_ADD_PARTICIPANT -> {
                        RequestPostGroupAddParticipant.responseRequest(modelResponseRequest.data)
                            ?.let { onResponseAddParticipants(it) }
                    }
                    RequestType.CHAT_GROUP_DELETE_PARTICIPANT -> {
                        RequestDeleteParticipantGroup.responseRequest(modelResponseRequest.data)
                            ?.let { onResponseDeleteParticipant(it) }
                    }
                    else -> {
                    }
                }
            } else {
                AlertManager(this).showAlert(
                    AlertType.ERROR,
                    null,
                    modelResponseRequest.msg
                        ?: resources.getString(R.string.algoErradoAconteceu)
                )
            }
        }
    }

}
