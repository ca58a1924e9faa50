/*
 * Stores each conversation's messages as a JSON array, keyed by the conversation id itself. Reads
 * return at most the newest 50. addMessage and addMessagePaginacao save what they read plus the
 * new items, so the stored list is trimmed as it is rewritten.
 */
package br.com.selrotra.abmcontrol.storage

import android.content.Context
import android.util.Log
import br.com.selrotra.abmcontrol.model.ModelMessageChat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ChatStorage(val context: Context) : PreferencesStorage(context) {

    fun getMessages(idConversation: String): MutableList<ModelMessageChat> {
        val json = getPreferences().getString(idConversation, "[]")

        val messages =
            Gson().fromJson<MutableList<ModelMessageChat>>(
                json,
                object : TypeToken<MutableList<ModelMessageChat>>() {}.type
            )

        Log.e("ALFA", "Tamanho da lista: ${messages.size}")

        // Only the last 50 messages are kept
        return messages.subList(if (messages.size >= 50) messages.size - 50 else 0, messages.size)
    }

    fun saveMessages(listMessages: MutableList<ModelMessageChat>, idConversation: String) {
        val json = Gson().toJson(listMessages)

        val editor = getEditor()
        editor.putString(idConversation, json)
        editor.commit()
    }

    fun deleteMessagesConversation(idConversation: String) {
        val editor = getEditor()
        editor.remove(idConversation)
        editor.commit()
    }

    fun addMessage(modelMessageChat: ModelMessageChat, idConversation: String) {
        val list = getMessages(idConversation)
        // Adding to the view appends inside its window, and the saved list is only that window.
        // From 60 stored, 51 are written back.
        list.add(modelMessageChat)
        saveMessages(list, idConversation)
    }

    fun addMessagePaginacao(listMessages: MutableList<ModelMessageChat>, idConversation: String) {
        val list = getMessages(idConversation)
        // The page goes before the window. With 50 stored and 20 prepended, 70 are saved, but the
        // next read returns only the newest 50, without the prepended 20.
        list.addAll(0, listMessages)

        saveMessages(list, idConversation)
    }
}
