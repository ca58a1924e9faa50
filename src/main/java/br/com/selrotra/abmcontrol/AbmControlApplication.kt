package br.com.selrotra.abmcontrol

import android.app.Application

import br.com.selrotra.abmcontrol.extension.queueRequestInit
import br.com.selrotra.abmcontrol.model.ModelMessageChat

/**
 * The single place chat messages pushed to the app are handed to the open chat screen.
 */
val applicationMessage = ApplicationMessage()

class AbmControlApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        queueRequestInit(this)
    }
}

/**
 * Holds one listener at a time; setting a new one replaces the previous. receiveMessage calls it
 * on the caller's thread, and does nothing while none is set.
 */
class ApplicationMessage {

    private var listener: ((ModelMessageChat) -> Unit)? = null

    fun setOnReceiverListener(listener: (ModelMessageChat) -> Unit) {
        this.listener = listener
    }

    fun receiveMessage(model: ModelMessageChat) {
        listener?.invoke(model)
    }
}
