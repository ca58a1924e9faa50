/*
 * Shows the conversation list from ChatMainStorage in a RecyclerView, with a skeleton placeholder
 * and an empty-list view, and opens other screens when rows are tapped. onCreateView inflates the
 * layout and wires the adapter, its two click handlers and a first load; setListConversations is
 * the outside signal that loading has ended. Each reload goes through setItemsList, which refills
 * the shared listChat in place and sets the placeholder state. Taps pass the tapped ModelChatMain
 * as Gson JSON under the "params" extra to the chat screen or a profile screen.
 */
package br.com.selrotra.abmcontrol.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.extension.setup
import br.com.selrotra.abmcontrol.model.ModelChatMain
import br.com.selrotra.abmcontrol.storage.ChatMainStorage
import br.com.selrotra.abmcontrol.ui.activity.chat.ChatActivity
import br.com.selrotra.abmcontrol.ui.activity.group.ProfileGroupActivity
import br.com.selrotra.abmcontrol.ui.activity.profile.UserProfileActivity
import br.com.selrotra.abmcontrol.ui.component.EmptyList
import br.com.selrotra.abmcontrol.ui.recyclerview.adapter.ListChatAdapter

import com.faltenreich.skeletonlayout.Skeleton
import com.faltenreich.skeletonlayout.applySkeleton
import com.google.gson.Gson

class ChatFragment : Fragment() {
    private lateinit var recyclerViewChatMain: RecyclerView
    /**
     * Shared with the adapter, so it is refilled in place and never reassigned.
     */
    private val listChat = mutableListOf<ModelChatMain>()
    private lateinit var skeleton: Skeleton
    private lateinit var adapter: ListChatAdapter
    private lateinit var emptyList: EmptyList
    /**
     * Becomes false for good in setListConversations; it decides whether the skeleton appears on
     * setup and whether an empty load counts as final.
     */
    private var showLoading = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val fragmentChat = inflater.inflate(R.layout.fragment_chat, container, false)
        recyclerViewChatMain = fragmentChat.findViewById(R.id.fragmentChatList)
        emptyList = fragmentChat.findViewById(R.id.fragmentChatEmptyList)

        setupRecyclerView()
        return fragmentChat
    }

    fun searchText(text: String?) {
        adapter.filterItems(text)
    }

    private fun setupRecyclerView() {
        context?.let { contextTemp ->
            adapter = ListChatAdapter(listChat, contextTemp)
            recyclerViewChatMain.adapter = adapter

            skeleton = recyclerViewChatMain.applySkeleton(R.layout.item_chat_main, 7)
            skeleton.setup(contextTemp)
            // If loading already ended before this view was made, the skeleton is never shown, so
            // the list or the empty view appears directly.
            if(showLoading)
                skeleton.showSkeleton()

            adapter.setOnClickListener {
                selectItem(it)
            }

            adapter.setOnImageClickListener {
                goProfileItemClicked(it)
            }

            setItemsList(false)
        }
    }

    // Opens the user profile for direct chats (tipo 0), otherwise the group profile
    private fun goProfileItemClicked(item: ModelChatMain) {
        val intent = if (item.tipo == 0)
            Intent(context, UserProfileActivity::class.java)
        else
            Intent(context, ProfileGroupActivity::class.java)
        // The whole item travels as a JSON string under the key params, so renaming the key or the
        // model's fields changes what the opened screen receives.
        intent.putExtra("params", Gson().toJson(item))
        startActivity(intent)
    }

    private fun selectItem(itemSelected: ModelChatMain) {
        val intent = Intent(context, ChatActivity::class.java)
        intent.putExtra("params", Gson().toJson(itemSelected))
        startActivity(intent)
    }

    private fun showEmptyList() {
        emptyList.visibility = View.VISIBLE
    }

    private fun hideExptyList() {
        emptyList.visibility = View.GONE
    }

    private fun setItemsList(endLoading: Boolean) {
        // Does nothing when the fragment has no activity or context, so a refresh that arrives
        // while detached is dropped, although the caller has already updated showLoading.
        activity?.runOnUiThread {
            context?.let { context ->
                Log.e("ROQUE", " dentro endLoading $endLoading showLoading $showLoading")
                val dataListChat = ChatMainStorage(context).getConversations()
                listChat.clear()
                listChat.addAll(dataListChat)

                // Keep the scroll position across the data refresh
                val recyclerViewState = recyclerViewChatMain.layoutManager?.onSaveInstanceState()
                adapter.notifyDataSetChanged()
                recyclerViewChatMain.layoutManager?.onRestoreInstanceState(recyclerViewState)

                if (dataListChat.size > 0) {
                    skeleton.showOriginal()
                    hideExptyList()
                }

                // With zero conversations while loading is still expected, the skeleton stays.
                // After setListConversations, the same empty result hides the skeleton and shows
                // the empty view.
                if(endLoading || !showLoading){
                    skeleton.showOriginal()
                    if (dataListChat.size == 0) {
                        showEmptyList()
                    }
                }
            }
        }
    }

    /**
     * Unlike the first load from setupRecyclerView, this call always treats the result as final,
     * even when it is empty.
     */
    fun setListConversations() {
        showLoading = false
        setItemsList(true)
    }

}
