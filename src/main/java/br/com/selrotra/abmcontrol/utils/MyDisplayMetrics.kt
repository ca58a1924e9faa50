package br.com.selrotra.abmcontrol.utils

import android.content.Context

class MyDisplayMetrics(private val context: Context) {

    /**
     * Screen width in dp, for example 1080 px at density 2.625 gives 411.4.
     */
    fun getDpWidth(): Float {
        val displayMetrics = context.resources.displayMetrics
        return displayMetrics.widthPixels / displayMetrics.density
    }
}
