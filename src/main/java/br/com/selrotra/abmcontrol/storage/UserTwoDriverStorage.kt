/*
 * Keeps a second driver's ModelDriver as Gson JSON under one preferences key, read back fresh on
 * each call and removed by deleteUserTwoDriver.
 */
package br.com.selrotra.abmcontrol.storage

import android.content.Context
import br.com.selrotra.abmcontrol.model.ModelDriver
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class UserTwoDriverStorage(val context: Context): PreferencesStorage(context) {

    private val keyUserTwoDriver = "userTwoDriver"

    fun getUserTwoDriver(): ModelDriver? {
        // When no driver is saved, the "{}" default gives a driver with unset fields, not null.
        val storage = getPreferences().getString(keyUserTwoDriver, "{}")
        return Gson().fromJson(
            storage,
            object : TypeToken<ModelDriver>() {}.type
        )
    }

    fun saveUserTwoDriver(modelDriver: ModelDriver) {
        val newUserTwoDriver = Gson().toJson(modelDriver)
        getEditor().apply {
            putString(keyUserTwoDriver, newUserTwoDriver)
            commit()
        }
    }

    fun hasUserTwoDriver(): Boolean? {
        // The return type is nullable, but the comparison always yields true or false. It is true
        // only when the stored driver has a nome.
        return getUserTwoDriver()?.nome != null
    }

    fun deleteUserTwoDriver() {
        getEditor().apply {
            remove(keyUserTwoDriver)
            commit()
        }
    }

}
