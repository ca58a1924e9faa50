/*
 * Holds app-wide mutable state in two top-level properties and adds Activity helpers that let the
 * window's content draw under the status bar or beyond the screen bounds.
 */
package br.com.selrotra.abmcontrol.extension

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager

import br.com.selrotra.abmcontrol.model.ModelAssistent

/**
 * Reading this before it is assigned throws UninitializedPropertyAccessException.
 */
lateinit var assistentesJornada: MutableList<ModelAssistent>
var chatOpned: String? = null

fun Activity.setTransparentStatusBar(){
    val window: Window = this.window
    val decorView: View = window.decorView

    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

    // API 21 and later can set a transparent status bar colour; older versions use the translucent
    // status flag instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
        window.statusBarColor = Color.TRANSPARENT
    } else {
        this.window
            .addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }
}

fun Activity.setFullScreenLayout(){
    this.window
        .setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
}
