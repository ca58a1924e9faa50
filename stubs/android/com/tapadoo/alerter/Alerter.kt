// Stand-in for the Alerter library (com.tapadoo.alerter), which the package registries this
// project builds from do not serve. It holds only what ui/alert/AlertManager.kt calls, and really
// shows the alert: a banner with icon, title and text laid over the top of the activity's window,
// removed again after three seconds.
package com.tapadoo.alerter

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat

class Alerter private constructor(private val activity: Activity) {

    companion object {
        private const val DURATION = 3000L

        @JvmStatic
        fun create(activity: Activity) = Alerter(activity)
    }

    private var title: CharSequence? = null
    private var text: CharSequence? = null
    private var backgroundColorRes = 0
    private var titleAppearance = 0
    private var textAppearance = 0
    private var iconRes = 0

    fun setTitle(title: CharSequence) = apply { this.title = title }

    fun setText(text: CharSequence) = apply { this.text = text }

    fun setBackgroundColorRes(colorRes: Int) = apply { backgroundColorRes = colorRes }

    fun setTitleAppearance(textAppearance: Int) = apply { titleAppearance = textAppearance }

    fun setTextAppearance(textAppearance: Int) = apply { this.textAppearance = textAppearance }

    fun setIcon(iconId: Int) = apply { iconRes = iconId }

    /**
     * May be called from any thread: the banner is built and added on the UI thread.
     */
    fun show() = activity.runOnUiThread {
        val decorView = activity.window.decorView as ViewGroup
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        // The decor view spans the status bar too, so the banner starts below it.
        val statusBarHeight = ViewCompat.getRootWindowInsets(decorView)
            ?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0

        val texts = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, 0, 0, 0)
            addView(newTextView(title, titleAppearance))
            addView(newTextView(text, textAppearance))
        }
        val alert = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(padding, padding + statusBarHeight, padding, padding)
            if (backgroundColorRes != 0) setBackgroundColor(ContextCompat.getColor(activity, backgroundColorRes))
            addView(ImageView(activity).apply { setImageResource(iconRes) })
            addView(texts)
        }

        decorView.addView(
            alert,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP)
        )
        Handler(Looper.getMainLooper()).postDelayed({ decorView.removeView(alert) }, DURATION)
    }

    private fun newTextView(value: CharSequence?, appearance: Int) = TextView(activity).apply {
        text = value
        if (appearance != 0) TextViewCompat.setTextAppearance(this, appearance)
    }
}
