/*
 * Keeps the last login's user name as Gson JSON in preferences, with the password blanked before
 * saving. isUserLogin checks only that the key holds some value.
 */
package br.com.selrotra.abmcontrol.storage

import android.content.Context
import br.com.selrotra.abmcontrol.model.ModelLogin
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class UserLoginStorage(context: Context) : PreferencesStorage(context) {

    private val keyUserLoginStorage = "userLogin"

    /**
     * Only the user name is kept: the password is not written to the preferences.
     */
    fun saveUserLogin(modelUser: ModelLogin) {
        val newUser = Gson().toJson(ModelLogin(modelUser.usuario, ""))
        getEditor().putString(keyUserLoginStorage, newUser).commit()
    }

    fun getUserLogin(): ModelLogin {
        val storage = getPreferences().getString(keyUserLoginStorage, "{}")
        // With nothing saved, "{}" yields a ModelLogin whose fields are unset rather than a null
        // result.
        return Gson().fromJson(storage, object : TypeToken<ModelLogin>() {}.type)
    }

    fun deleteUserLogin() {
        getEditor().remove(keyUserLoginStorage).commit()
    }

    fun isUserLogin(): Boolean {
        val user = getPreferences().getString(keyUserLoginStorage, "")
        // Any stored text counts, so this becomes false only after deleteUserLogin removes the
        // key.
        return user != ""
    }

    override fun toString(): String = "${getUserLogin().usuario}"

}
