/*
 * Persists the work-day trip in progress as a Gson JSON ModelWorkDay under one preferences key and
 * re-reads it on every call. Adding an action reads the whole record, appends to its list and
 * writes all of it back.
 */
package br.com.selrotra.abmcontrol.storage

import android.content.Context
import br.com.selrotra.abmcontrol.model.ModelActionWorkDay
import br.com.selrotra.abmcontrol.model.ModelWorkDay
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class TripInProgressWorkDayStorage(val context: Context): PreferencesStorage(context) {

    private val keyTripWorkDayStorage = "tripWorkDayInProgress"

    fun getWorkDayTripInProgress(): ModelWorkDay? {
        // When nothing is saved, the "{}" default gives a record with a null id, which is what
        // hasWorkDayTripInProgress tests.
        val storage = getPreferences().getString(keyTripWorkDayStorage, "{}")
        return Gson().fromJson(storage, object: TypeToken<ModelWorkDay>(){}.type)
    }

    fun saveWorkDayTripInProgress(tripInProgress: ModelWorkDay) {
        val newStorageTrip = Gson().toJson(tripInProgress)
        getEditor()
            .apply {
                putString(keyTripWorkDayStorage, newStorageTrip)
                commit()
            }
    }

    fun deleteWorkDayTripInProgress() {
        getEditor()
            .apply {
                remove(keyTripWorkDayStorage)
                commit()
            }
    }

    fun hasWorkDayTripInProgress(): Boolean {
        return getWorkDayTripInProgress()?.id != null
    }

    fun addWorkDayIdInProgress(actionWorkDay: ModelActionWorkDay) {
        getWorkDayTripInProgress()?.apply {
            // A null action list leaves the action out, yet the record is still saved.
            acoes?.add(actionWorkDay)
        }?.let {
            saveWorkDayTripInProgress(it)
        }
    }

    fun getWorkDayIdTripProgress(): String? {
        return getWorkDayTripInProgress()!!.id
    }

}
