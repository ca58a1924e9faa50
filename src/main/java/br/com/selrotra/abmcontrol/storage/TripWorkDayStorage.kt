/*
 * Stores one nullable selected id as JSON text under a single preferences key.
 */
package br.com.selrotra.abmcontrol.storage

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class TripWorkDayStorage(val context: Context): PreferencesStorage(context) {

    private val tripWorkDayKey = "tripWorkDayKey"

    fun saveWorkDayStorage(idSelecionado: Int?) {
        // Gson writes 5 as "5" and null as "null", so both round-trip through getWorkDayStorage.
        val newWorkDayStorage = Gson().toJson(idSelecionado)
        getEditor()
            .apply {
                putString(tripWorkDayKey, newWorkDayStorage)
                commit()
            }
    }

    fun getWorkDayStorage(): Int? {
        // The "null" default makes an absent key read back as null instead of failing to parse.
        val storage = getPreferences().getString(tripWorkDayKey, "null")
        return Gson().fromJson(storage, object : TypeToken<Int?>() {}.type)
    }

    fun deleteWorkDayStorage() {
        getEditor().apply {
            remove(tripWorkDayKey)
            commit()
        }
    }

}
