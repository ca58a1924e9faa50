/*
 * Gives every storage subclass one shared private SharedPreferences file, so keys from all
 * subclasses share a single namespace.
 */
package br.com.selrotra.abmcontrol.storage

import android.content.Context
import android.content.SharedPreferences

open class PreferencesStorage(private val context: Context) {

    private val keyPreferences = "preferences"

    fun getPreferences(): SharedPreferences {
        return context.getSharedPreferences(keyPreferences, Context.MODE_PRIVATE)
    }

    fun getEditor(): SharedPreferences.Editor {
        return getPreferences().edit()
    }

}
