/*
 * Stores the user profile as one Gson JSON ModelUser. updateName and updateImage each read the
 * stored user, change one part and save the whole object back through saveUser.
 */
package br.com.selrotra.abmcontrol.storage

import android.content.Context
import br.com.selrotra.abmcontrol.model.ModelUser
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class UserStorage(val context: Context) : PreferencesStorage(context) {

    private val keyUser = "user"

    fun getUser(): ModelUser? {
        val storage = getPreferences().getString(keyUser, "{}")
        return Gson().fromJson(
            storage,
            object : TypeToken<ModelUser>() {}.type
        )
    }

    fun saveUser(modelUser: ModelUser) {
        val newUser = Gson().toJson(modelUser)
        getEditor().apply {
            putString(keyUser, newUser)
            commit()
        }
    }

    fun deleteUser() {
        getEditor().apply {
            remove(keyUser)
            commit()
        }
    }

    fun updateName(nameUser: String) {
        getUser()?.apply {
            nome = nameUser
            saveUser(this)
        }
    }

    fun hasSaveInfoUser(): Boolean {
        // A missing entry parses from "{}" with no nome, so this stays false until a user with a
        // name is saved.
        return getUser()?.nome != null
    }

    fun updateImage(url: String?) {
        getUser()?.apply {
            foto_usuario = url
            // The photo flag is kept as text: "1" when a URL is given and "0" when it is cleared.
            tem_foto_perfil = if (url != null) "1" else "0"
            saveUser(this)
        }
    }

}
