package br.com.selrotra.abmcontrol.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64

import br.com.selrotra.abmcontrol.extension.resize

import java.io.ByteArrayOutputStream

object Base64Utils {

    /**
     * Images wider than this are scaled down before encoding, keeping the aspect ratio.
     */
    private const val MAX_WIDTH = 800

    /**
     * Encodes the image as PNG, the mime type the uploads declare. Throws when the uri cannot be
     * read or does not hold an image.
     */
    fun getBase64FromUri(context: Context, uri: Uri): String {
        val bitmap = context.contentResolver.openInputStream(uri).use {
            BitmapFactory.decodeStream(it)
        } ?: throw IllegalArgumentException("No image at $uri")

        val outputStream = ByteArrayOutputStream()
        bitmap.resize(MAX_WIDTH).compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Returns null when the text does not decode to an image.
     */
    fun getBitmapFromBase64(base64: String): Bitmap? {
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
