/*
 * Dialog that offers camera, gallery and an optional remove action for an image. The caller sets
 * callbacks and the remove flag through chained setters before showing it, and onCreate reads them
 * to wire three card buttons. Each button runs its callback, if one was set, and then dismisses
 * the dialog. The remove card and its label stay hidden unless setVisibleRemove was called.
 */
package br.com.selrotra.abmcontrol.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import androidx.cardview.widget.CardView
import android.widget.TextView
import br.com.selrotra.abmcontrol.R

class DialogCameraGalery(context: Context) : Dialog(context) {

    /**
     * Read only in setupRemoveImage during onCreate, so setVisibleRemove must be called before the
     * dialog is first shown to have any effect.
     */
    private var visibleRemove = false
    /**
     * Callbacks are read when a card is clicked, not when it is wired, so they can be set any time
     * before the click.
     */
    private var onClickCamera: (() -> Unit)? = null
    private var onClickGallery: (() -> Unit)? = null
    private var onClickRemove: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_camera_galery)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setupClickCamera()
        setupClickGallery()
        setupRemoveImage()
    }

    private fun setupClickCamera() {
        // A missing callback still lets the card dismiss the dialog.
        findViewById<CardView>(R.id.dialogCameraBtnCamera).setOnClickListener {
            onClickCamera?.invoke()
            dismiss()
        }
    }

    private fun setupClickGallery() {
        findViewById<CardView>(R.id.dialogCameraBtnGallery).setOnClickListener {
            onClickGallery?.invoke()
            dismiss()
        }
    }

    private fun setupRemoveImage() {
        // Hidden uses GONE, so the remove card takes no space when not offered.
        findViewById<CardView>(R.id.dialogCameraBtnRemove).apply {
            visibility = if (visibleRemove) View.VISIBLE else View.GONE
            setOnClickListener {
                onClickRemove?.invoke()
                dismiss()
            }
        }
        // The label follows the same flag as the remove card, so both appear or vanish together.
        findViewById<TextView>(R.id.dialogCameraLabelRemove).apply {
            visibility = if (!visibleRemove) View.GONE else View.VISIBLE
        }
    }

    /**
     * Define a visibilidade da opção para remoção da image.
     */
    fun setVisibleRemove(): DialogCameraGalery = apply { visibleRemove = true }

    /**
     * Emite evento de click da camera do aparelho.
     */
    fun setOnClickCamera(onClickCamera: () -> Unit): DialogCameraGalery = apply { this.onClickCamera = onClickCamera }

    /**
     * Emita o evento de click para buscar a image da galeria.
     */
    fun setOnClickGalery(onClickGallery: () -> Unit): DialogCameraGalery = apply { this.onClickGallery = onClickGallery }

    /**
     * Emita evento de click para remover image.
     */
    fun setOnClickRemove(onClickRemove: () -> Unit): DialogCameraGalery = apply { this.onClickRemove = onClickRemove }
}
