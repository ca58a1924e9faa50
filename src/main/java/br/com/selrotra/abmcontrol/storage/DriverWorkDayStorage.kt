/*
 * Holds a single nullable driver id as JSON under one key, where a missing key and a saved null
 * both read back as null.
 */
package br.com.selrotra.abmcontrol.storage

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class DriverWorkDayStorage(val context: Context) : PreferencesStorage(context) {

    private val keyDriverStorage = "driverWorkDayStorage"

    fun getDriver(): Int? {
        // The "null" default parses to null, the same as a value written by saveDrivers(null),
        // whose JSON is "null".
        val json = getPreferences().getString(keyDriverStorage, "null")
        return Gson().fromJson<Int>(json, object : TypeToken<Int>(){}.type)
    }

    fun saveDrivers(driverSelecionado: Int?) {
        val json = Gson().toJson(driverSelecionado)

        val editor = getEditor()
        editor.putString(keyDriverStorage, json)
        editor.commit()
    }

    fun deleteDrivers() {
        val editor = getEditor()
        editor.remove(keyDriverStorage)
        editor.commit()
    }

}
