/*
 * Keeps the conversation list as a single Gson JSON array under one key in the shared preferences
 * file. Every call reads or rewrites the whole list, and hasConversationWith searches a fresh read
 * each time.
 */
package br.com.selrotra.abmcontrol.storage

import android.content.Context
import br.com.selrotra.abmcontrol.model.ModelChatMain
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ChatMainStorage(val context: Context) : PreferencesStorage(context) {

    private val KEY_CONVERSATION_MAIN = "conversationsMain"

    fun getConversations(): MutableList<ModelChatMain> {
        val json = getPreferences().getString(KEY_CONVERSATION_MAIN, "[]")

        // Gson gives null for a stored JSON null, so the elvis returns an empty list instead.
        return Gson().fromJson<MutableList<ModelChatMain>>(json, object : TypeToken<MutableList<ModelChatMain>>(){}.type) ?: mutableListOf()
    }

    fun saveConversations(chats: List<ModelChatMain>) {
        val json = Gson().toJson(chats)

        val editor = getEditor()
        editor.putString(KEY_CONVERSATION_MAIN, json)
        // commit writes synchronously, so a read right after sees the new list.
        editor.commit()
    }

    fun deleteConversations() {
        val editor = getEditor()
        // clear removes every key in the shared preferences file, not only the conversation list.
        editor.clear()
        editor.commit()
    }

    fun hasConversationWith(idContact: Int): ModelChatMain? {
        val listConversations = getConversations()

        listConversations.forEach {
            // Only entries whose tipo is 0 count. The first match in list order is returned.
            if (it.idParticipante != null && it.idParticipante == idContact && it.tipo == 0) {
                return it
            }
        }

        return null
    }

}
