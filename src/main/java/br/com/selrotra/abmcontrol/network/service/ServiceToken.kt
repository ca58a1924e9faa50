/*
 * Reports through delegate whether a stored token exists, passing true with its access token or
 * false with null; isValidToken treats an expiry as valid only while the current timestamp is
 * below it.
 */
package br.com.selrotra.abmcontrol.network.service

import android.content.Context
import br.com.selrotra.abmcontrol.storage.TokenStorage
import br.com.selrotra.abmcontrol.utils.getCurrentTimestamp

class ServiceToken(val context: Context) {

    fun init(delegate: (status: Boolean, token: String?) -> Unit) {
        TokenStorage(context).getToken()?.let { token ->
            delegate(true, token.accessToken)
        } ?: run {
            delegate(false, null)
        }
    }

    private fun isValidToken(expiresInTimestamp: Long): Boolean {
        val current = getCurrentTimestamp()
        return current < expiresInTimestamp
    }
}
