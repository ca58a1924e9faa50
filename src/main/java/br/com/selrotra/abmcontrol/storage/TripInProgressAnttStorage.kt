/*
 * Persists the trip in progress as a Gson JSON ModelANTT under one preferences key, read fresh on
 * each call. addActionInTripInProgress appends an action by reading the whole trip, changing it
 * and writing it back.
 */
package br.com.selrotra.abmcontrol.storage

import android.content.Context
import br.com.selrotra.abmcontrol.model.ModelANTT
import br.com.selrotra.abmcontrol.model.ModelActionANTT
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class TripInProgressAnttStorage(val context: Context): PreferencesStorage(context) {

    private val keyTripInProgress = "tripInProgress"

    fun getTripInProgress(): ModelANTT? {
        // With nothing stored, "{}" yields a trip whose fields are unset, so its id is null.
        val storage = getPreferences().getString(keyTripInProgress, "{}")
        return Gson().fromJson(storage, object: TypeToken<ModelANTT>() {}.type)
    }

    fun saveNewTripInProgress(tripInProgress: ModelANTT) {
        val newTripInProgressStorage = Gson().toJson(tripInProgress)
        getEditor()
            .apply {
                putString(keyTripInProgress, newTripInProgressStorage)
                commit()
            }
    }

    fun deleteTripInProgress() {
        getEditor()
            .apply {
                // Only the trip key is removed; other entries in the same preferences stay.
                remove(keyTripInProgress)
                commit()
            }
    }

    fun addActionInTripInProgress(action: ModelActionANTT) {
        getTripInProgress()?.apply {
            // If the action list is null, the action is dropped, but the trip is still rewritten
            // unchanged.
            acao?.add(action)
        }?.let {
            saveNewTripInProgress(it)
        }
    }

    fun getIdTripInProgress(): String? {
        return getTripInProgress()?.id
    }

    fun hasTripInProgress(): Boolean {
        return getTripInProgress()!!.id != null
    }

}
