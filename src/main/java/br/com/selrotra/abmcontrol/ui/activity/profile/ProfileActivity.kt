/*
 * Runs the signed-in user's profile screen. From it the user can rename themselves, change or
 * remove their photo, share their hash as text and log out. Each change is queued on
 * applicationQueueRequest. The listener set in setupQueueRequest gets each reply by RequestType,
 * then updates UserStorage and the views, or shows the server's failure message. A photo change
 * goes through several steps: permission check, a camera/gallery/remove dialog, onActivityResult,
 * Base64 conversion and an upload request. Logout is refused while any request is still queued or
 * stored as pending.
 */
package br.com.selrotra.abmcontrol.ui.activity.profile

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.extension.applicationQueueRequest
import br.com.selrotra.abmcontrol.network.request.RequestDeleteImageUser
import br.com.selrotra.abmcontrol.network.request.RequestGetLogoutUnlinkUser
import br.com.selrotra.abmcontrol.network.request.RequestPostUploadImageUserProfile
import br.com.selrotra.abmcontrol.network.request.RequestPutNameUser
import br.com.selrotra.abmcontrol.permission.PermissionService
import br.com.selrotra.abmcontrol.storage.RequestPendingStorage
import br.com.selrotra.abmcontrol.storage.TokenStorage
import br.com.selrotra.abmcontrol.storage.UserStorage
import br.com.selrotra.abmcontrol.ui.activity.autenticacao.SplashActivity
import br.com.selrotra.abmcontrol.ui.dialog.DialogCameraGalery
import br.com.selrotra.abmcontrol.ui.dialog.DialogCustom
import br.com.selrotra.abmcontrol.ui.dialog.DialogImageView
import br.com.selrotra.abmcontrol.utils.Base64Utils

import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_profile.*

class ProfileActivity : AppCompatActivity() {

    // Filled from the stored user by setupUserData; while it is null, the share menu action does
    // nothing.
    var hashUser: String? = null
    // MediaStore entry that openCamera creates as the capture target; onActivityResult reads it
    // after a successful capture and deletes it otherwise.
    private var imageUri: Uri? = null
    // Last known photo URL, handed to the full-size image dialog; it becomes null after the photo
    // is removed.
    var urlProfileImage: String? = null
    var nameUser = ""
    // Request codes that must stay distinct, so that onRequestPermissionsResult and
    // onActivityResult can tell their results apart.
    private val KEY_PERMISSION_CAMERA = 1234
    private val KEY_START_CAMERA = 2345
    private val KEY_START_GALLERY = 2453
    // Requests saved for later sending; only verifyDataToLogoutApp reads it, to block logout while
    // any exist.
    private val requestPadingStorage = RequestPendingStorage(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        // The camera's photo is read from imageUri, which must outlive a recreation of the screen.
        imageUri = savedInstanceState?.getParcelable("imageUri")
        // Installs the handler for the replies to every request this screen queues.
        this.setupQueueRequest()
        this.setupLabelVersionApp()
        this.setupLogoutAccount()
        this.setupUserData()
        this.setupChangePhoto()
        this.setupChangeName()
        this.setupToolbar()
        this.setupClickImage()
    }

    private fun setupToolbar() {
        setSupportActionBar(profileToolbar)
        setTitle(R.string.perfilUsuario)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
    }

    private fun setupChangeName() {
        profileViewChangeName.setOnClickListener {
            DialogCustom(this).apply {
                setLabelPositiveButton(getString(R.string.alterar))
                setLabelNegativeButton(getString(R.string.cancelar))
                // The input starts with the current name, and the callback receives the edited
                // text.
                setHintInput(getString(R.string.seuNome)).setTextInput(nameUser).setCallback {
                    applicationQueueRequest?.addRequestQueue(RequestPutNameUser(it))
                    // nameUser changes at once. UserStorage and the views change only when the
                    // USER_ALTER_NAME reply succeeds, through alterNameDisplayedAndSave.
                    nameUser = it
                }
                setTitle(getString(R.string.seuNome))
                show()
            }
        }
    }

    private fun onClickMenu() {
        hashUser?.let {
            // The template's $1, $2 and $3 become the app name, the user name and the hash, and
            // every "*" becomes a line break. For example, "#$3*" with hash abc becomes "#abc"
            // followed by a newline.
            val msg = getString(R.string.mensagemCompartilharPerfil)
                    .replace("\$1", getString(R.string.app_name))
                    .replace("\$2", nameUser)
                    .replace("\$3", it)
                    .replace("*", "\n")

            val intent = Intent()
            intent.apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, msg)
                type = "text/plain"
            }
            // A chooser with no title lets the user pick which app sends the text.
            startActivity(Intent.createChooser(intent, null))

        }
    }

    private fun setupClickImage() = profileCardImgUser.setOnClickListener {
        // The URL may be null when the user has no photo.
        DialogImageView.newInstance(urlProfileImage, nameUser, 0).show(supportFragmentManager, "")
    }

    private fun setupChangePhoto() = profileFABChangeImg.setOnClickListener {
        val arrPermission = arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        )
        // onRequestPermissionsResult opens the photo dialog only for results under
        // KEY_PERMISSION_CAMERA.
        PermissionService(this, KEY_PERMISSION_CAMERA).verifyPermissions(arrPermission)
    }

    private fun setupUserData() {
        UserStorage(this).getUser()?.let {
            // setupUserData is also reached from the queue's response listener, so view changes
            // are posted to the UI thread.
            runOnUiThread {
                nameUser = it.nome
                hashUser = it.hash
                profileHash.text = "#${it.hash}"
                profileEdtName.setText(it.nome)
                // When there is no photo URL, the current image and urlProfileImage are left as
                // they are. saveUrlImageAndRefreshImageView sets the placeholder itself for a
                // removed photo.
                it.foto_usuario?.let {
                    setImageFromUrl(it)
                    urlProfileImage = it
                }
            }
        }
    }

    internal fun setImageFromUrl(urlFoto: String) =
            Picasso.get().load(urlFoto).into(profileImgUser)

    private fun setupLogoutAccount() = profileButtonLogoutAccount.setOnClickListener {
        verifyDataToLogoutApp()
    }

    // Requires applicationQueueRequest to be non-null; the !! throws otherwise.
    private fun verifyDataToLogoutApp() = applicationQueueRequest!!.let {
        // A single request, either still in the queue or stored as pending, is enough to show the
        // warning instead of logging out.
        if (it.getSizeList() > 0 || requestPadingStorage.hasRequestPending()) {
            DialogCustom(this)
                    .setTitle(getString(R.string.aviso))
                    .setMessage(getString(R.string.mensagemAlertaLogoutConta))
                    .setInvisibleEdit()
                    .setActivePositiveButton()
                    .setLabelPositiveButton(getString(R.string.entendi))
                    .show()

            Log.e("MATEUS", "pendentes ${applicationQueueRequest?.getSizeList()} acoes pendentes ${requestPadingStorage.quantityRequestPending()}")
        } else {
            applicationQueueRequest?.showLoading(this)
            // The logout happens only when this request's reply succeeds, in logoffApp.
            applicationQueueRequest?.addRequestQueue(RequestGetLogoutUnlinkUser())
        }
    }

    private fun saveImageProfile(base64Image: String) {
        applicationQueueRequest?.showLoading(this)
        applicationQueueRequest?.addRequestQueue(RequestPostUploadImageUserProfile(base64Image))
    }

    private fun removeImageProfile() {
        DialogCustom(this)
                .setTitle(getString(R.string.tituloExcluirImagemPerfil))
                .setMessage(getString(R.string.mensagemExcluirImagemPerfil))
                .setInvisibleEdit()
                .setActivePositiveButton()
                .setLabelPositiveButton(getString(R.string.remover))
                .setLabelNegativeButton(getString(R.string.cancelar))
                .setCallback {
                    applicationQueueRequest?.showLoading(this)
                    applicationQueueRequest?.addRequestQueue(RequestDeleteImageUser())
                }
                .show()

    }

    private fun setupLabelVersionApp() {
        profileVersionNumber.text = getString(R.string.versao) + ": 2.2.2"
    }

    private fun alterNameDisplayedAndSave() {
        // Reached only after the server confirms the rename, so storage is not updated with a
        // rejected name.
        UserStorage(this).updateName(nameUser)
        setupUserData()
    }

    private fun openCamera() {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, "Imagem para Perfil")
        values.put(MediaStore.Images.Media.DESCRIPTION, "De sua Camera")
        // Inserts an empty image entry; EXTRA_OUTPUT makes the camera write the photo into it.
        imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        startActivityForResult(intent, KEY_START_CAMERA)
    }

    private fun openGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, KEY_START_GALLERY)
    }

    private fun logoffApp() {
        TokenStorage(this).deleteToken()
        startActivity(Intent(this, SplashActivity::class.java))
        // Closes this activity and the ones below it in the task, so pressing back cannot return
        // to signed-in screens.
        finishAffinity()
    }

    private fun saveUrlImageAndRefreshImageView(url: String?) {
        // A null url clears the stored photo.
        UserStorage(this).updateImage(url)
        urlProfileImage = url
        setupUserData()
        // With a null url, setupUserData skips its photo branch, so the placeholder drawable has
        // to be set here.
        url ?: runOnUiThread {
            findViewById<ImageView>(R.id.profileImgUser).setImageResource(R.drawable.ic_person_grey)
        }
    }


    // Unknown items also return true, so they are reported as handled.
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            when (item.itemId) {
                android.R.id.home -> {
                    finish()
                    true
                }
                R.id.meuUserProfileShareProfile -> {
                    this.onClickMenu()
                    true
                }
                else -> {
                    true
                }
            }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.let { menuInflater.inflate(R.menu.menu_user_profile, menu) }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only grantResults[0] is checked, so the dialog depends on the first result alone.
        if (requestCode == KEY_PERMISSION_CAMERA && grantResults.isNotEmpty() && grantResults[0] == PERMISSION_GRANTED) {
            DialogCameraGalery(this)
                    .setVisibleRemove()
                    .setOnClickCamera { openCamera() }
                    .setOnClickGalery { openGallery() }
                    .setOnClickRemove { removeImageProfile() }
                    .show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // The camera's result is read from imageUri, not from data, because the photo was
            // written to the URI given in EXTRA_OUTPUT.
            requestCode == KEY_START_CAMERA && resultCode == RESULT_OK -> saveImageProfile(Base64Utils.getBase64FromUri(this, imageUri!!))
            // The gallery returns the picked image's URI in data.data.
            requestCode == KEY_START_GALLERY && resultCode == RESULT_OK && data != null -> saveImageProfile(Base64Utils.getBase64FromUri(this, data.data!!))
            // A cancelled capture leaves its empty MediaStore entry, which is removed.
            requestCode == KEY_START_CAMERA -> imageUri?.let { contentResolver.delete(it, null, null) }
        }
    }

    // Replies are sorted first by model.status, then by RequestType. Successful replies of any
    // other type are ignored.
    private fun setupQueueRequest() = applicationQueueRequest?.setOnResponseListener { model, requestType ->
        when {
            model.status -> when (requestType) {
                RequestType.USER_ALTER_NAME -> alterNameDisplayedAndSave()
                RequestType.USER_UNLINK -> logoffApp()
                // The upload reply's data is converted into the new photo URL, which is then
                // stored and shown.
                RequestType.USER_UPLOAD_IMAGE_PROFILE -> saveUrlImageAndRefreshImageView(RequestPostUploadImageUserProfile.responseRequest(model.data) as String)
                RequestType.USER_DELETE_IMAGE_PROFILE -> saveUrlImageAndRefreshImageView(null)
                else -> {
                }
            }
            else -> {
                // Each failed reply, whatever its type, shows model.msg in a dialog and requires
                // it to be non-null.
                runOnUiThread { DialogCustom(this).setMessage(model.msg!!).setInvisibleEdit().setActivePositiveButton().setTitle(getString(R.string.falhaSolicitacao)).setLabelPositiveButton(getString(R.string.entendi)).show() }
                Log.e("JOVI", "Result Erro: ${model.msg}")
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written here so that onCreate can restore it.
        outState.putParcelable("imageUri", imageUri)
    }

    override fun onPause() {
        super.onPause()
        // Runs on every pause, including when the camera or gallery app opens over this screen.
        applicationQueueRequest?.cancelRequests()
    }
}
