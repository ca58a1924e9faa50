package br.com.selrotra.abmcontrol.network.service

import android.content.Context
import android.net.ConnectivityManager

/**
 * Needs the ACCESS_NETWORK_STATE permission.
 */
class ServiceInternetConnection(private val context: Context) {

    /**
     * Callers read this both as a property and as a call, so both exist. The property's getter is
     * renamed on the JVM because isConnected() already takes its default name.
     */
    val isConnected: Boolean
        @JvmName("isConnectedProperty")
        get() = isConnected()

    fun isConnected(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
