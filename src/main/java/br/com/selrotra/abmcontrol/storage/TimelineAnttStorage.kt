/*
 * Keeps the ANTT trip timeline as one Gson JSON array, newest first. Each method reads the whole
 * list, changes it in memory, and commits it back. Actions are attached by matching the trip id
 * against each entry's id.
 */
package br.com.selrotra.abmcontrol.storage

import android.content.Context
import br.com.selrotra.abmcontrol.model.ModelANTT
import br.com.selrotra.abmcontrol.model.ModelActionANTT
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class TimelineAnttStorage(val context: Context) : PreferencesStorage(context) {

    private val keyAnttTimeline = "timelineAntt"

    fun getTimeline(): MutableList<ModelANTT> {
        val json = getPreferences().getString(keyAnttTimeline, "[]")
        return Gson().fromJson<MutableList<ModelANTT>>(
            json,
            object : TypeToken<MutableList<ModelANTT>>() {}.type
        )
    }

    fun saveTimeline(timelineAntt: List<ModelANTT>) {
        val json = Gson().toJson(timelineAntt)

        val editor = getEditor()
        editor.putString(keyAnttTimeline, json)
        editor.commit()
    }

    fun deleteTimeline() {
        val editor = getEditor()
        editor.remove(keyAnttTimeline)
        editor.commit()
    }

    fun addActionInTripTimeline(
        idTrip: String,
        action: ModelActionANTT,
        end: Boolean
    ) {
        val antts = getTimeline()

        antts.forEach {
            // Every entry with a matching id gets the action, not just the first. With no match,
            // the list is still saved unchanged.
            if (it.id == idTrip) {
                it.acao.add(action)

                // Setting end only ever sets finalizada to true. It never clears it.
                if (end) it.finalizada = true
            }
        }

        saveTimeline(antts)
    }

    fun addItemTimeline(antt: ModelANTT) {
        val list = getTimeline()

        // Inserting at index 0 keeps the newest trip first in the stored order.
        list.add(0, antt)

        saveTimeline(list)
    }

}
