/*
 * Reports whether the device has an active network that is connected.
 */
package br.com.selrotra.abmcontrol.network.service

import android.content.Context
import android.net.ConnectivityManager

/**
 * Needs the ACCESS_NETWORK_STATE permission.
 */
class ServiceInternetConnection(private val context: Context) {

    fun isConnected(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // False when no network is active, since the null-safe chain is compared with true.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
