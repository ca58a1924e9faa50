/*
 * Keeps the work-day trip timeline as one Gson JSON array, with new trips inserted at the front.
 * Each operation reads the full list, changes it in memory, and commits it back. Actions are
 * attached to entries by their id, and a trip is marked finished when end is true.
 */
package br.com.selrotra.abmcontrol.storage

import android.content.Context
import br.com.selrotra.abmcontrol.model.ModelActionWorkDay
import br.com.selrotra.abmcontrol.model.ModelWorkDay
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class TimelineWorkDayStorage(val context: Context) : PreferencesStorage(context) {

    private val keyWorkDayTimeline = "timelineWorkDay"

    fun getTimeLineWorkDay(): MutableList<ModelWorkDay> {
        val json = getPreferences().getString(keyWorkDayTimeline, "[]")
        return Gson().fromJson<MutableList<ModelWorkDay>>(
            json,
            object : TypeToken<MutableList<ModelWorkDay>>() {}.type
        )
    }

    fun saveTimeLineWorkDay(timelineWorkDay: List<ModelWorkDay>) {
        val json = Gson().toJson(timelineWorkDay)

        val editor = getEditor()
        editor.putString(keyWorkDayTimeline, json)
        editor.commit()
    }

    fun deleteTimelineWorkDay() {
        val editor = getEditor()
        editor.remove(keyWorkDayTimeline)
        editor.commit()
    }

    fun addItemTimeLineWorkDay(workDay: ModelWorkDay) {
        val list = getTimeLineWorkDay()

        // Index 0 keeps the most recently added work day first in the stored list.
        list.add(0, workDay)

        saveTimeLineWorkDay(list)
    }

    fun addActionTripInTimeline(idTrip: String, action: ModelActionWorkDay, end: Boolean) {
        val list = getTimeLineWorkDay()

        list.forEach {
            // Every entry with the matching id receives the action. If none match, the list is
            // rewritten unchanged.
            if (it.id == idTrip) {
                it.acoes.add(action)
                // A true end sets finalizada, and a false one leaves it as it was, so a finished
                // trip stays finished.
                if (end) it.finalizada = true
            }
        }

        saveTimeLineWorkDay(list)
    }

}
