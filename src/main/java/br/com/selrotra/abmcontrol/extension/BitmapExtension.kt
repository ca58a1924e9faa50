/*
 * Scales a bitmap down to a given width while keeping its aspect ratio: 2000x1000 with newWidth
 * 500 gives a ratio of 4 and a height of 250, and a bitmap that is already narrower comes back as
 * the same instance.
 */
package br.com.selrotra.abmcontrol.extension

import android.graphics.Bitmap

fun Bitmap.resize(newWidth: Int): Bitmap {
    if (width >= newWidth) {
        return Bitmap.createScaledBitmap(
            this,
            newWidth,
            (height / (width / newWidth.toFloat())).toInt(),
            true
        )
    }
    return this
}
