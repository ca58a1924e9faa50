package br.com.selrotra.abmcontrol.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.widget.ProgressBar

/**
 * A bare spinner over the activity while queued requests run. Touching outside does not close it;
 * back still does. dismiss() may be called from any thread, since Dialog posts it to the main
 * thread.
 */
class LoadingDialog(activity: Activity) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(ProgressBar(context))
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setCanceledOnTouchOutside(false)
    }
}
