/*
 * Shows one conversation, lets the user send text or images, loads older messages page by page,
 * and appends messages that arrive live. The conversation comes as JSON in the "params" extra. If
 * it has no id, a start-conversation request runs first, and its reply sets the id and runs the
 * same setup as a known conversation. Every server reply comes back through the single listener in
 * setupQueueRequest and is routed by RequestType. The state shared across these paths is
 * listMessages (the adapter's own list), offset (how many messages are already held) and isLoading
 * (which keeps paging to one request at a time).
 */
package br.com.selrotra.abmcontrol.ui.activity.chat

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.applicationMessage
import br.com.selrotra.abmcontrol.constant.AlertType
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.extension.applicationQueueRequest
import br.com.selrotra.abmcontrol.extension.formateTimestampForDate
import br.com.selrotra.abmcontrol.extension.formateTimestampForDateHour
import br.com.selrotra.abmcontrol.extension.onChangeText
import br.com.selrotra.abmcontrol.extension.chatOpned
import br.com.selrotra.abmcontrol.model.ModelChatMain
import br.com.selrotra.abmcontrol.model.ModelGroupDescriptionPhoto
import br.com.selrotra.abmcontrol.model.ModelMessageChat
import br.com.selrotra.abmcontrol.model.ModelResponseRequestSendMessage
import br.com.selrotra.abmcontrol.mqtt.NewChatUpdateService
import br.com.selrotra.abmcontrol.network.request.RequestGetGroupDescription
import br.com.selrotra.abmcontrol.network.request.RequestGetMessagesConversations
import br.com.selrotra.abmcontrol.network.request.RequestGetStartConversation
import br.com.selrotra.abmcontrol.network.request.RequestPostSendMessageChat
import br.com.selrotra.abmcontrol.permission.PermissionService
import br.com.selrotra.abmcontrol.storage.ChatStorage
import br.com.selrotra.abmcontrol.storage.UserStorage
import br.com.selrotra.abmcontrol.ui.activity.group.ProfileGroupActivity
import br.com.selrotra.abmcontrol.ui.activity.home.HomeActivity
import br.com.selrotra.abmcontrol.ui.activity.profile.UserProfileActivity
import br.com.selrotra.abmcontrol.ui.alert.AlertManager
import br.com.selrotra.abmcontrol.ui.dialog.DialogCameraGalery
import br.com.selrotra.abmcontrol.ui.dialog.DialogImageView
import br.com.selrotra.abmcontrol.ui.recyclerview.adapter.ListChatMessagesAdapter
import br.com.selrotra.abmcontrol.ui.recyclerview.decoration.RecyclerSectionMessageDecoration
import br.com.selrotra.abmcontrol.utils.Base64Utils
import br.com.selrotra.abmcontrol.utils.getCurrentTimestamp

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso

class ChatActivity : AppCompatActivity() {

    /**
     * Parsed from the intent. Group description replies overwrite its nome and imagem, and the
     * profile button sends it on as JSON, so the profile screen receives those updated values.
     */
    private var conversatioMain: ModelChatMain? = null
    /**
     * Built in setupRecyclerViewMessages, which onCreate calls before the intent block sets its
     * typeConversation.
     */
    private lateinit var chatAdapter: ListChatMessagesAdapter
    /**
     * The adapter is given this same list. Older pages are inserted at index 0 and new messages
     * are appended at the end, and the section callback reads it by adapter position.
     */
    val listMessages = mutableListOf<ModelMessageChat>()

    /**
     * Used as the paging offset. Each page reply adds 50 and each sent or live message adds 1.
     * Example: after the first page it is 50; after two sent messages it is 52, so the next page
     * is requested from 52.
     */
    private var offset = 0
    /**
     * Refreshed on every scroll event and read only by the paging check.
     */
    private var pastVisibleItems = 0
    private var totalItems = 0

    /**
     * Overwritten in onCreate with the id from params. A null value means the conversation must be
     * started first, and sendMessage does nothing until then.
     */
    private var idConversa: String? = ""
    /**
     * A value of 1 makes onStart fetch the group's name and photo.
     */
    private var typeConversation: Int? = 0
    /**
     * Starts true so that scrolling cannot queue a page before the first reply arrives. The page
     * reply and onPause clear it.
     */
    private var isLoading = true

    /**
     * The MediaStore entry made before launching the camera, which writes the photo into it.
     */
    private var imageUri: Uri? = null
    /**
     * Created only once the conversation id is known, which is why onPause checks isInitialized.
     */
    private lateinit var newChatUpdateService: NewChatUpdateService
    /**
     * These request codes are matched in onActivityResult and onRequestPermissionsResult.
     */
    private val KEY_START_CAMERA = 1234
    private val KEY_START_GALLERY = 5432
    private val KEY_PERMISSION_CAMERA = 2944

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        // The camera's photo is read from imageUri, which must outlive a recreation of the screen.
        imageUri = savedInstanceState?.getParcelable("imageUri")

        // Must run before the intent block, because that block writes to chatAdapter.
        setupRecyclerViewMessages()
        setupButtonSend()
        setupBackButtonToolbar()
        // The requests queued below can answer before onStart, so this instance listens from here.
        setupQueueRequest()

        intent?.let {
            // The params JSON must contain tipo, because the next lines assert that it is
            // non-null.
            conversatioMain = Gson().fromJson(it.getStringExtra("params"), object : TypeToken<ModelChatMain>(){}.type)
            idConversa = conversatioMain?.id
            typeConversation = conversatioMain?.tipo

            chatAdapter.typeConversation = conversatioMain?.tipo!!
            // Holds this conversation's id in the shared chatOpned value while the screen is
            // shown; onPause clears it.
            chatOpned = idConversa
            setupToolbar()

            // With a known id, stored messages appear at once and the first page is requested at
            // offset 0. Otherwise responseStartConversation runs these same steps once the id
            // arrives.
            if (idConversa != null) {
                setupStartList()
                setupBarMessage()
                addRequestGetMessagesQueue()
            } else {
                addRequestStartConversation()
            }

            setupButtonProfileConversation()
            setupObserver()
        }
    }

    private fun setupObserver() {
        // The list, offset and adapter are changed only inside runOnUiThread, the same as for sent
        // messages.
        applicationMessage.setOnReceiverListener { messagem ->
            runOnUiThread {
                // Like a sent message, each live one advances offset so the next page skips it.
                offset ++
                listMessages.add(messagem)
                chatAdapter.notifyDataSetChanged()

                findViewById<RecyclerView>(R.id.chatList).scrollToPosition(listMessages.size-1)
            }
            Log.e("CHAT_OBSERVER", "Mensagem Que chegou aqui -> ${messagem.data}")

        }
    }

    override fun onStart() {
        super.onStart()
        // Registered again on each start, so that returning from the profile screens installs this
        // screen's handler once more.
        setupQueueRequest()

        // Only a started conversation reconnects live updates, which onPause disconnected. On the
        // first start isLoading is still true, so onCreate's page request is not repeated. After a
        // pause, it requests the page at the current offset.
        idConversa?.let {
            setupChatUpdate()

            if (typeConversation == 1) {
                addRequestGetDertailGroup(it)
            }

            if (!isLoading) {
                addRequestGetMessagesQueue()
            }
        }
    }

    private fun addRequestStartConversation() {
        applicationQueueRequest?.showLoading(this)
        // This needs idParticipante in params. The reply is handled by responseStartConversation.
        applicationQueueRequest?.addRequestQueue(RequestGetStartConversation(conversatioMain?.idParticipante!!))
    }

    private fun addRequestGetDertailGroup(id: String) {
        applicationQueueRequest?.addRequestQueue(RequestGetGroupDescription(id))
    }

    private fun responseStartConversation(chat: ModelChatMain?) {
        // A null reply changes nothing: the id stays null and sending stays disabled.
        chat?.let {
            idConversa = it.id
            setupStartList()
            setupBarMessage()
            addRequestGetMessagesQueue()
            setupChatUpdate()
        }
    }

    private fun setupButtonSend() {
        findViewById<CardView>(R.id.chatButtonSend).setOnClickListener {
            val messagem = findViewById<EditText>(R.id.chatEditMessage).text.toString()
            // An empty or blank field turns the send button into the image picker. This matches
            // the camera icon set by setupBarMessage.
            if (messagem.isBlank()) {
                setupOpenDialogOptionSelectImage()
            } else {
                // Typed text goes out as message type 3 with no attachment.
                sendMessage(3, null, null)
            }
        }
    }

    private fun setupOpenDialogOptionSelectImage() {
        // These permissions are checked together, but onRequestPermissionsResult looks only at the
        // first result, the camera.
        val permissions = arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        )

        PermissionService(this, KEY_PERMISSION_CAMERA).verifyPermissions(permissions)
    }

    private fun openCamera() {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, "Imagem para Perfil")
        values.put(MediaStore.Images.Media.DESCRIPTION, "De sua Camera")

        // Creates an empty image entry so the camera has a destination. If the capture is
        // cancelled, onActivityResult deletes it.
        imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        startActivityForResult(cameraIntent, KEY_START_CAMERA)
    }

    private fun openGallery() {
        val galleryIntent = Intent(Intent.ACTION_PICK)
        // The picked image's URI comes back in data.data in onActivityResult.
        galleryIntent.type = "image/*"
        startActivityForResult(galleryIntent, KEY_START_GALLERY)
    }

    private fun setupRecyclerViewMessages() {
        chatAdapter = ListChatMessagesAdapter(listMessages, this)

        chatAdapter.setOnClickListener {
            onClickItemLista(it)
        }

        val layoutManager = LinearLayoutManager(this)
        // Keeps the newest messages at the bottom, next to the input bar.
        layoutManager.stackFromEnd = true

        // Draws a date header wherever getSectionCallback reports the start of a section.
        val headerItemDecoration = RecyclerSectionMessageDecoration(
                resources.getDimensionPixelSize(R.dimen.heightDecorationViewMessageChat),
                true,
                getSectionCallback()
        )

        findViewById<RecyclerView>(R.id.chatList).apply {
            setLayoutManager(layoutManager)
            adapter = chatAdapter
            addItemDecoration(headerItemDecoration)
            setupInfinityScroll(this, layoutManager)
        }
    }

    private fun onClickItemLista(modelMessageChat: ModelMessageChat) {
        // Only image messages (tipo 1) that already have their image open the viewer; tapping any
        // other message does nothing.
        if (modelMessageChat.tipo == 1) {
            if (modelMessageChat.image != null) {
                DialogImageView.newInstance(
                        modelMessageChat.image!!,
                        modelMessageChat.data?.formateTimestampForDateHour(),
                        modelMessageChat.tipo
                ).show(this.supportFragmentManager, "")
            }
        }
    }

    private fun setupInfinityScroll(
            recyclerView: RecyclerView,
            layoutManager: LinearLayoutManager
    ) {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                totalItems = layoutManager.itemCount
                pastVisibleItems = layoutManager.findFirstVisibleItemPosition()

                // A page is requested when no load is running, the first visible row is within 10
                // of the top (where the older messages are), and offset has not passed the item
                // count. isLoading is set before the request is queued, so later scroll events do
                // not queue more. Example: after pages of 50 and then 20, totalItems is 70 and
                // offset is 100, so paging stops.
                if (!isLoading && (pastVisibleItems < 10 && offset <= totalItems)) {
                    isLoading = true
                    addRequestGetMessagesQueue()
                }
            }
        })
    }

    private fun getSectionCallback() = object : RecyclerSectionMessageDecoration.SectionCallback {

        // Position 0 always starts a section. Any other row starts one when its dataLabel differs
        // from the row above it.
        override fun isSection(position: Int) =
                position == 0 ||
                listMessages[position].dataLabel !=
                listMessages[position - 1].dataLabel

        override fun getSectionHeader(position: Int) = listMessages[position].dataLabel
    }

    private fun setupBackButtonToolbar() {
        findViewById<CardView>(R.id.chatButtonBack).setOnClickListener {
            closeActivity()
        }
    }

    private fun setupToolbar() {
        // Also called from the response listener through resultDescriptionPhotoGroup, so the views
        // are updated on the UI thread.
        this.runOnUiThread {
            conversatioMain?.let { chat ->
                findViewById<TextView>(R.id.chatTitle).text = chat.nome
                if (chat.imagem != null) {
                    Picasso.get().load(chat.imagem).into(findViewById<ImageView>(R.id.chatImageProfile))
                } else {
                    // With no photo, tipo 0 gets the contact placeholder and every other tipo gets
                    // the group placeholder.
                    if (chat.tipo == 0) {
                        findViewById<ImageView>(R.id.chatImageProfile)
                                .setImageResource(R.drawable.ic_contact_default_grey)
                    } else {
                        findViewById<ImageView>(R.id.chatImageProfile)
                                .setImageResource(R.drawable.ic_group_default_grey)
                    }
                }
            }
        }
    }

    private fun setupButtonProfileConversation() {
        findViewById<View>(R.id.chatLayoutButtonProfile).setOnClickListener {
            conversatioMain?.let {
                var intent: Intent

                // Tipo 0 opens the user profile; any other tipo opens the group profile.
                if (it.tipo == 0) {
                    intent = Intent(this, UserProfileActivity::class.java)
                } else {
                    intent = Intent(this, ProfileGroupActivity::class.java)
                }
                intent.putExtra("params", Gson().toJson(it))
                startActivity(intent)
            }
        }
    }

    private fun closeActivity() {
        val intent = Intent(this, HomeActivity::class.java).apply {
            // CLEAR_TOP returns to an existing HomeActivity, clearing the screens above it. Both
            // the toolbar back button and the system back button end here.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        };
        startActivity(intent);
        finish()
    }

    private fun setupBarMessage() {
        findViewById<EditText>(R.id.chatEditMessage).onChangeText { text ->
            val full = text.trim()
            if (full.length > 0) {
                findViewById<ImageView>(R.id.chatIconButtonSend)
                        .setImageResource(R.drawable.ic_send_black_grey)
            } else {
                findViewById<ImageView>(R.id.chatIconButtonSend)
                        .setImageResource(R.drawable.ic_photo_camera_grey)
            }
        }
    }

    private fun sendImageMessage(base64Image: String) {
        // Images are always sent as type 1 with a PNG mime type. sendMessage also attaches
        // whatever text is currently in the field.
        sendMessage(1, base64Image, "image/png")
    }

    private fun sendMessage(typeMessage: Int, base64: String?, mimeArchive: String?) {
        // Until the conversation is started there is nowhere to send to; the typed text stays.
        if (idConversa == null) return
        // The trimmed text is used both for the local copy and for the request.
        val messagem = findViewById<EditText>(R.id.chatEditMessage).text.toString().trim()
        // Requires a stored user whose id converts to Int.
        val myId = UserStorage(this).getUser()?.id?.toInt()!!
        // Read once: the server reply is matched to this message by the same timestamp.
        val timestamp = getCurrentTimestamp()

        val modelMessage = ModelMessageChat(
                myId,
                typeMessage,
                messagem,
                null,
                timestamp,
                null,
                timestamp.formateTimestampForDate(),
                null
        )

        // Shown and saved before the server replies, with no image yet.
        // updateMessageResturnRequest fills in the image later.
        addMessageList(modelMessage)

        applicationQueueRequest?.addRequestQueue(
            RequestPostSendMessageChat(
                idConversa!!,
                timestamp.toString(),
                typeMessage.toString(),
                messagem,
                base64,
                mimeArchive
            )
        )

        // Cleared after the request is queued, which resets the send icon through the text
        // watcher.
        findViewById<EditText>(R.id.chatEditMessage).setText("")
    }

    private fun addRequestGetMessagesQueue() {
        applicationQueueRequest?.addRequestQueue(
            RequestGetMessagesConversations(
                idConversa!!,
                offset.toString()
            )
        )
    }

    private fun addMessageList(modelMessageChat: ModelMessageChat) {
        // Counts the new message so the next page request skips it.
        offset ++

        if (modelMessageChat.dataLabel == null && modelMessageChat.data != null) {
            // Fills in the date label that the section headers compare.
            modelMessageChat.dataLabel = modelMessageChat.data!!.formateTimestampForDate()
        }

        // Stored locally so setupStartList can show it when the screen is opened again.
        ChatStorage(this).addMessage(modelMessageChat, idConversa!!)

        runOnUiThread {
            listMessages.add(modelMessageChat)
            chatAdapter.notifyDataSetChanged()

            findViewById<RecyclerView>(R.id.chatList).scrollToPosition(listMessages.size-1)
        }
    }

    private fun updateMessageResturnRequest(modelResponseRequestSendMessage: ModelResponseRequestSendMessage?) {
        // The sent message is matched to the server reply by its generated timestamp
        listMessages.forEachIndexed { index, modelMessageChat ->
            if (modelMessageChat.data == modelResponseRequestSendMessage?.timestampGerado?.toLong()) {
                runOnUiThread {
                    modelMessageChat.image = modelResponseRequestSendMessage?.image
                    chatAdapter.notifyItemChanged(index)
                }
            }
        }
    }

    private fun setupStartList() {
        // Cached messages are shown before the server answers. The first page reply then replaces
        // them, because populateListMessages clears the list when start is true.
        val listChat = ChatStorage(this).getMessages(idConversa!!)
        if (listChat != null && listChat.size > 0) {
            runOnUiThread {
                listMessages.addAll(listChat)
                chatAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * With start true, the first page replaces the whole list. Otherwise an older page is placed
     * before the messages already held.
     */
    private fun populateListMessages(list: List<ModelMessageChat>, start: Boolean) {
        if (start) {
            listMessages.clear()
        }

        listMessages.addAll(0, list)

        // The whole merged list replaces what is stored for this conversation.
        ChatStorage(this).saveMessages(listMessages, idConversa!!)

        runOnUiThread {
            if (start) {
                val itemAnimator = findViewById<RecyclerView>(R.id.chatList).itemAnimator as SimpleItemAnimator
                // Turns off change cross-fades so the full refresh does not flash every row.
                itemAnimator.supportsChangeAnimations = false

                // The layout state is saved before the refresh and restored after it, keeping the
                // scroll position.
                val recyclerState: Parcelable? = findViewById<RecyclerView>(R.id.chatList)?.layoutManager?.onSaveInstanceState()
                chatAdapter.notifyDataSetChanged()
                findViewById<RecyclerView>(R.id.chatList)?.layoutManager?.onRestoreInstanceState(recyclerState)
                findViewById<RecyclerView>(R.id.chatList).scrollToPosition(list.size)
            } else {
                // Only the inserted range at the top is announced, so rows already shown are not
                // rebound.
                chatAdapter.notifyItemRangeInserted(0, list.size)
            }

            isLoading = false
        }
    }

    private fun resultDescriptionPhotoGroup(descriptionPhoto: ModelGroupDescriptionPhoto) {

        // Group replies update the cached conversation, so the toolbar and profile screens use the
        // current name and photo.
        conversatioMain?.nome = descriptionPhoto.descricao
        conversatioMain?.imagem = descriptionPhoto.imagem

        setupToolbar()

    }

    private fun setupChatUpdate() {
        newChatUpdateService = NewChatUpdateService(this, idConversa!!)
        // Each incoming message is handed to applicationMessage, whose receiver listener is set in
        // setupObserver.
        newChatUpdateService.connect { applicationMessage.receiveMessage(it) }
    }

    override fun onPause() {
        super.onPause()

        chatOpned = null

        // Pending requests are dropped. isLoading is reset so that onStart can request the page
        // again.
        applicationQueueRequest?.cancelRequests()
        isLoading = false
        if (::newChatUpdateService.isInitialized) newChatUpdateService.disconnect()
    }

    override fun onBackPressed() {
        closeActivity()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps the camera target across recreation; onCreate reads it back.
        outState.putParcelable("imageUri", imageUri)
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The picker dialog appears only when the camera permission, the first one requested, was
        // granted.
        if (requestCode == KEY_PERMISSION_CAMERA && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            DialogCameraGalery(this)
                .setOnClickCamera {
                    openCamera()
                }
                .setOnClickGalery {
                    openGallery()
                }
            .show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == KEY_START_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                // The camera wrote into imageUri, so the photo is read from there and not from the
                // result intent.
                sendImageMessage(Base64Utils.getBase64FromUri(this, imageUri!!))
            } else {
                // A cancelled capture leaves its empty MediaStore entry, which is removed.
                imageUri?.let { contentResolver.delete(it, null, null) }
            }
        } else if (requestCode == KEY_START_GALLERY) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A gallery pick returns its image URI in the result intent.
                sendImageMessage(Base64Utils.getBase64FromUri(this, data.data!!))
            }
        }
    }

    private fun setupQueueRequest() {
        // One listener handles every request type. Any failed result shows an alert with the
        // server message, or a generic text when there is none.
        applicationQueueRequest?.setOnResponseListener { result, type ->
            if (result.status) {
                when (type) {
                    RequestType.CHAT_MESSAGES_CONVERSATION -> runOnUiThread {
                        isLoading = false

                        // A page is applied only if it belongs to the conversation shown now.
                        // offset == 0 marks the first page. Example: the first reply arrives with
                        // offset 0 and replaces the list, and offset becomes 50.
                        RequestGetMessagesConversations.responseRequest(result.data)?.let {
                            if (it.id == idConversa) {
                                populateListMessages(it.mensagens, (offset == 0))
                                Log.e("CHAT_LOG", "ATUALIZOU A LISTA DE MENSAGENS")
                            }
                        }

                        // Added even when the reply is ignored or holds fewer than 50 messages,
                        // which is what stops paging once offset passes the item count.
                        offset += 50
                    }
                    RequestType.CHAT_SEND_MESSAGE -> updateMessageResturnRequest(
                            RequestPostSendMessageChat.responseRequest(result.data)
                    )
                    RequestType.CHAT_START_CONVERSATION -> responseStartConversation(
                        RequestGetStartConversation.responseRequest(result.data)
                    )
                    RequestType.CHAT_GET_DESCRIPTION_IMAGE -> resultDescriptionPhotoGroup(
                        RequestGetGroupDescription.responseRequest(
                            result.data
                        )
                    )
                    else -> {
                    }
                }
            } else {
                AlertManager(this).showAlert(AlertType.ERROR, null, if (result.msg != null) result.msg else resources.getString(R.string.algoErradoAconteceu))
                Log.e("CHAT_LOG", "Result Erro: ${result.msg}")
            }
        }
    }
}
