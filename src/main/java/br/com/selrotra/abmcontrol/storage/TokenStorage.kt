/*
 * Keeps the login token as one Gson JSON string under a single preferences key, and every getter
 * re-reads and re-parses it. saveToken stores an expiry moment, updateScope rewrites only the
 * scope, and getScopes turns the space-separated scope ids into labelled tab entries.
 */
package br.com.selrotra.abmcontrol.storage

import android.content.Context
import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.model.ModelScope
import br.com.selrotra.abmcontrol.model.ModelToken
import br.com.selrotra.abmcontrol.utils.getCurrentTimestamp
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class TokenStorage(val context: Context): PreferencesStorage(context) {

    private val keyToken = "token"

    fun getToken(): ModelToken? {
        // With nothing saved, the "{}" default parses to a ModelToken with unset fields rather
        // than to null.
        val storage = getPreferences().getString(keyToken, "{}")
        return Gson().fromJson<ModelToken>(storage, object : TypeToken<ModelToken>() {}.type)
    }

    fun getAccessToken(): String? {
        return getToken()?.accessToken
    }

    fun getRefreshToken(): String? {
        return getToken()?.refreshToken
    }

    fun saveToken(modelToken: ModelToken) {
        // This mutates the caller's object and turns a lifetime into an expiry. For example,
        // expiresIn 3600 at timestamp T is stored as T + 3600, and saving the same object twice
        // adds the timestamp twice.
        modelToken.expiresIn += getCurrentTimestamp()
        val newToken = Gson().toJson(modelToken)
        getEditor().apply {
            putString(keyToken, newToken)
            commit()
        }
    }

    fun deleteToken() {
        getEditor().apply {
            // clear() empties every key in the preferences behind getEditor, not only the token
            // key.
            clear()
            commit()
        }
    }

    fun isAuthenticatedUser(): Boolean {
        return getToken()?.isAuthenticate ?: false
    }

    fun updateScope(scope: String?) {
        val token = getToken()
        // A null scope falls back to the default list. With no stored token, Gson writes the text
        // null, which getToken later reads back as null.
        token?.scope = scope ?: "1 3 2"
        val newToken = Gson().toJson(token)
        getEditor().apply {
            putString(keyToken, newToken)
            commit()
        }
    }

    fun getScopes(): List<ModelScope> {
        val listAuthorities: MutableList<ModelScope> = mutableListOf()
        val token: ModelToken? = getToken()
        if (token != null && token.scope != null) {
            val listIds = token.scope.split(" ")
            listIds.forEach {
                // Ids other than 1, 2 and 3 add nothing, so "3 1 7" gives entries 1 and 3 after
                // sorting.
                when(it.toInt()) {
                    1 -> listAuthorities.add(ModelScope(1, context.getString(R.string.tabConversa)))
                    2 -> listAuthorities.add(ModelScope(2, context.getString(R.string.tabANTT)))
                    3 -> listAuthorities.add(ModelScope(3, context.getString(R.string.tabJornadaTrabalho)))
                }
            }
        }
        return listAuthorities.sortedBy { it.id }
    }

}
