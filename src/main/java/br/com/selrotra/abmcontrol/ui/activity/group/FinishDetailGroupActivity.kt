/*
 * Lets the user finish setting up a new group by showing the contacts passed in as JSON,
 * collecting a group name and an optional photo, and sending a group-creation request. The photo
 * path starts with a click on the image card, goes through a permission check and a camera/gallery
 * chooser, and ends in onActivityResult, which stores the picture as Base64 in imageGroup. That
 * string feeds both the preview and the request. The finish button sends the participant ids, the
 * title and imageGroup through the application request queue. The queue's response listener,
 * registered first in onCreate, opens the chat screen on success or shows an error dialog, and
 * pending requests are cancelled whenever the screen pauses.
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
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.constant.AlertType
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.extension.applicationQueueRequest
import br.com.selrotra.abmcontrol.model.ModelContact
import br.com.selrotra.abmcontrol.network.request.RequestPostStartGroup
import br.com.selrotra.abmcontrol.permission.PermissionService
import br.com.selrotra.abmcontrol.ui.activity.chat.ChatActivity
import br.com.selrotra.abmcontrol.ui.alert.AlertManager
import br.com.selrotra.abmcontrol.ui.dialog.DialogCameraGalery
import br.com.selrotra.abmcontrol.ui.dialog.DialogCustom
import br.com.selrotra.abmcontrol.ui.recyclerview.adapter.ListContactParticipantsGroupAdapter
import br.com.selrotra.abmcontrol.ui.recyclerview.decoration.RecyclerGridSpacingItemDecoration
import br.com.selrotra.abmcontrol.utils.Base64Utils
import br.com.selrotra.abmcontrol.utils.MyDisplayMetrics

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class FinishDetailGroupActivity : AppCompatActivity() {
    /**
     * Filled once from the "params" extra. It feeds the participant grid and supplies the ids sent
     * on submit, and while it is empty submission is refused.
     */
    private val listParticipants: MutableList<ModelContact> = mutableListOf()
    /**
     * Request codes matched in onRequestPermissionsResult and onActivityResult; they must stay
     * distinct so a camera result is not handled as a gallery one.
     */
    private val KEY_PERMISSION_CAMERA: Int = 1234
    private val KEY_START_CAMERA: Int = 2345
    private val KEY_START_GALLERY: Int = 2453

    /**
     * Content URI created in openCamera for the camera to write into; onActivityResult reads the
     * photo from it and removePhoto clears it.
     */
    private var imageUri: Uri? = null
    /**
     * Base64 of the chosen picture; null means no photo, and the value is passed to the group
     * request as it stands.
     */
    private var imageGroup : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finish_detail_group)
        // The camera's photo is read from imageUri, which must outlive a recreation of the screen.
        imageUri = savedInstanceState?.getParcelable("imageUri")
        // The response listener is set before any other setup, so it is in place before this
        // screen can queue a request.
        setupQueueRequest()
        setupToolbar()
        setupParamsIntent()
        setupImageClick()
        setupFABFinisher()
    }

    /**
     * Parses the "params" extra as a JSON array of ModelContact. Without an intent or that extra,
     * the list stays empty and neither the grid nor the count is set up, so the finish button only
     * shows the error alert.
     */
    private fun setupParamsIntent(){
        intent?.let { intent ->
            intent.getStringExtra("params")?.let { jsonParams ->
                Gson().fromJson<List<ModelContact>>(
                    jsonParams,
                    object : TypeToken<List<ModelContact>>() {}.type
                ).let { listParams: List<ModelContact> ->
                    listParticipants.addAll(listParams)
                    // The grid is built after the list is filled, so the adapter starts with every
                    // participant.
                    setupRecyclerViewContactSelected()
                    setQuantityparticipants(listParams.size)
                }
            }
        }
    }

    private fun setupFABFinisher(){
        findViewById<FloatingActionButton>(R.id.finishDetailGroupFABFinishGroup).setOnClickListener {
            // Only a non-empty title plus at least one participant lets the request go out;
            // otherwise an error alert names the missing information.
            if (haveBasicInformation()){
                val title  = findViewById<EditText>(R.id.finishDetailGroupEditNameGroup).text.toString()
                // Only ids are sent, e.g. contacts with ids 7 and 12 give [7, 12].
                val listParticipantsId = mutableListOf<Int>()
                listParticipants.forEach {
                    listParticipantsId.add(it.id)
                }

                // With no application queue the click does nothing. The loading indicator is shown
                // before queuing, and the result arrives in the listener set up in
                // setupQueueRequest.
                applicationQueueRequest?.let { requestQueueApplication ->
                    requestQueueApplication.showLoading(this@FinishDetailGroupActivity)
                    requestQueueApplication.addRequestQueue(RequestPostStartGroup(listParticipantsId.toList(), title, imageGroup))
                }
            }else {
                AlertManager(this)
                    .showAlert(
                        AlertType.ERROR,
                        getString(R.string.informacoesObrigatoria),
                        getString(R.string.mensagemInformacaoObrigatoriaNovoGrupo))
            }
        }
    }

    private fun haveBasicInformation(): Boolean {
        val titleGroup  = findViewById<EditText>(R.id.finishDetailGroupEditNameGroup)

        return titleGroup.text.toString().isNotEmpty() && listParticipants.size > 0
    }

    private fun setupImageClick(){
        findViewById<CardView>(R.id.finishDetailGroupLayoutImage).setOnClickListener {
            // The chooser is not opened here; it appears in onRequestPermissionsResult when the
            // result for KEY_PERMISSION_CAMERA reports a grant.
            val permissionService = PermissionService(this, KEY_PERMISSION_CAMERA)
            permissionService.verifyPermissions(
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE))
        }
    }

    private fun setQuantityparticipants(totalParticipants: Int){
        val totalParticipantsLabel = findViewById<TextView>(R.id.finishDetailGroupQuantityParticipants)
        totalParticipantsLabel.text = totalParticipants.toString()
    }

    /**
     * Column count follows the screen width, e.g. a 360 dp wide screen gives 360 / 70 = 5.14,
     * truncated to 5 columns.
     */
    private fun getNumberColumn():Int {
        return (MyDisplayMetrics(this).getDpWidth() / 70).toInt()
    }

    private fun setupRecyclerViewContactSelected(){
        val adapter = ListContactParticipantsGroupAdapter(this, listParticipants)
        val numberColumn = getNumberColumn()
        adapter.setOnClickListener { }
        val layoutManager = GridLayoutManager(this, numberColumn)

        // getDimension returns pixels as a float, truncated to Int for the spacing decoration,
        // which uses the same column count as the layout manager.
        val spacing = this.resources.getDimension(R.dimen.marginAnttAction)

        findViewById<RecyclerView>(R.id.finishDetailGroupListParticipants).let {
             it.adapter = adapter
            it.layoutManager = layoutManager
            it.addItemDecoration(
                RecyclerGridSpacingItemDecoration(
                    numberColumn, spacing.toInt(), true))
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.finishDetailGroupToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.title = getString(R.string.novoGrupo)
        supportActionBar?.subtitle = getString(R.string.fotoNomeGrupo)
    }

    /**
     * A MediaStore entry is inserted first so the camera writes its full-size picture to that URI
     * through EXTRA_OUTPUT; the URI is kept in imageUri for onActivityResult.
     */
    private fun openCamera(){
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.TITLE, "Imagem para Perfil")
            put(MediaStore.Images.Media.DESCRIPTION, "De sua Camera")
        }
        imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        }
        startActivityForResult(intent, KEY_START_CAMERA)
    }

    /**
     * ACTION_PICK with an image MIME type; the picked item's URI comes back as the data of the
     * result Intent.
     */
    private fun openGallery(){
        Intent(Intent.ACTION_PICK).apply {
            type = "image/*"
        }.let {
            startActivityForResult(it, KEY_START_GALLERY)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home){
            finish()
        }

        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Camera results are read back from imageUri, while gallery results need a non-null Intent
        // whose data holds the picked URI. In both cases the picture is encoded to Base64 and then
        // previewed from that string.
        if (requestCode == KEY_START_CAMERA && resultCode == Activity.RESULT_OK){
            imageGroup = Base64Utils.getBase64FromUri(this, imageUri!!)

            setBitmapInImageView()
        }else if (requestCode == KEY_START_GALLERY && resultCode == Activity.RESULT_OK && data != null){
            imageGroup = Base64Utils.getBase64FromUri(this, data.data!!)
            setBitmapInImageView()
        }else if (requestCode == KEY_START_CAMERA){
            // A cancelled capture leaves its empty MediaStore entry, which is removed.
            imageUri?.let { contentResolver.delete(it, null, null) }
        }
    }

    /**
     * Decodes imageGroup back to a bitmap, so the preview shows exactly what will be sent; does
     * nothing when no image is set.
     */
    private fun setBitmapInImageView(){
        imageGroup?.let { base64Image ->
            val imageSelected = findViewById<ImageView>(R.id.finishDetailGroupImageSelected)
            imageSelected.setImageBitmap(Base64Utils.getBitmapFromBase64(base64Image))
        }
    }

    /**
     * Resets the preview to the camera icon and drops both image fields, so the next submit sends
     * no picture.
     */
    private fun removePhoto(){
        val imageSelected = findViewById<ImageView>(R.id.finishDetailGroupImageSelected)

        imageSelected.setImageResource(R.drawable.ic_camera)

        imageUri = null
        imageGroup = null
    }

    /**
     * The response data string is passed unchanged as the chat screen's "params" extra; null data
     * opens nothing.
     */
    private fun onResponseRequestCreateGroup(data: String?){
        data?.let { json ->
            Intent(this, ChatActivity::class.java).apply {
                putExtra("params", json)
            }.let {
                startActivity(it)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first grant result, the camera permission, is checked; the dialog then offers
        // camera, gallery and a visible remove option.
        if (requestCode == KEY_PERMISSION_CAMERA && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            DialogCameraGalery(this)
                .setVisibleRemove()
                .setOnClickCamera {
                    openCamera()
                }
                .setOnClickGalery {
                    openGallery()
                }
                .setOnClickRemove {
                    removePhoto()
                }
                .show()
        }
    }

    private fun setupQueueRequest(){
        applicationQueueRequest?.let { requestQueueApplication ->
            requestQueueApplication.setOnResponseListener { response, tag ->
                if (response.status){
                    when(tag){
                        RequestType.CHAT_START_GROUP -> onResponseRequestCreateGroup(response.data.toString())
                        else -> {}
                    }
                }else {
                    // runOnUiThread builds the dialog on the main thread whichever thread delivers
                    // the response.
                    runOnUiThread {
                        DialogCustom(this@FinishDetailGroupActivity)
                            .setMessage(response.msg ?: getString(R.string.algoErradoAconteceu))
                            .setInvisibleEdit()
                            .setActivePositiveButton()
                            .setTitle(getString(R.string.falhaSolicitacao))
                            .setLabelPositiveButton(getString(R.string.entendi))
                            .show()
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written under the same key that onCreate reads back.
        outState.putParcelable("imageUri", imageUri)
    }

    override fun onPause() {
        super.onPause()
        // Pending queue requests are cancelled whenever the screen leaves the foreground, which
        // includes opening the camera or the gallery.
        applicationQueueRequest?.cancelRequests()
    }
}
