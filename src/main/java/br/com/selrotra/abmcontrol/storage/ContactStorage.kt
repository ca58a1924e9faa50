/*
 * Persists the contact list as one Gson JSON array. Every lookup reparses the whole list.
 */
package br.com.selrotra.abmcontrol.storage

import android.content.Context
import br.com.selrotra.abmcontrol.model.ModelContact
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ContactStorage(val context: Context) : PreferencesStorage(context) {

    private val keyContacts = "listContacts"

    fun getContacts(): MutableList<ModelContact> {
        val json = getPreferences().getString(keyContacts, "[]")
        return Gson().fromJson(json, object : TypeToken<MutableList<ModelContact>>(){}.type)
    }

    fun saveContacts(listContacts: List<ModelContact>) {
        val json = Gson().toJson(listContacts)

        val editor = getEditor()
        editor.putString(keyContacts, json)
        editor.commit()
    }

    fun verifyExistContact(hash: String): Boolean {
        // The comparison is case-sensitive, because ignoreCase is false. An empty list gives
        // false.
        return getContacts()?.any { it.hash.equals(hash, false) } ?: false
    }

}
