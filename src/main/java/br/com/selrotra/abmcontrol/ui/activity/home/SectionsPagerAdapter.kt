/*
 * Builds one pager tab per scope returned by TokenStorage and maps each scope id to one of three
 * fragment instances: chat, ANTT or work day. Tab order, count and titles all come from that scope
 * list. The update methods first save the new list to the matching storage class, then ask the
 * fragment held for that scope to refresh. searchInTab forwards text to the fragment behind a tab.
 * instantiateItem keeps the held references pointing at the fragments the pager actually attached.
 */
package br.com.selrotra.abmcontrol.ui.activity.home

import android.content.Context
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import br.com.selrotra.abmcontrol.model.ModelANTT
import br.com.selrotra.abmcontrol.model.ModelChatMain
import br.com.selrotra.abmcontrol.model.ModelScope
import br.com.selrotra.abmcontrol.model.ModelWorkDay
import br.com.selrotra.abmcontrol.storage.ChatMainStorage
import br.com.selrotra.abmcontrol.storage.TimelineAnttStorage
import br.com.selrotra.abmcontrol.storage.TimelineWorkDayStorage
import br.com.selrotra.abmcontrol.storage.TokenStorage
import br.com.selrotra.abmcontrol.ui.fragment.AnttFragment
import br.com.selrotra.abmcontrol.ui.fragment.ChatFragment
import br.com.selrotra.abmcontrol.ui.fragment.WorkDayFragment

class SectionsPagerAdapter(private val context: Context, fm: FragmentManager) : FragmentPagerAdapter(fm) {

    /**
     * Read once at construction, so the tabs follow the scope list as it was then. Position n
     * shows scope n, and getCount is its size.
     */
    private val tabTitles: List<ModelScope> = TokenStorage(context).getScopes()
    /**
     * One instance of each fragment is kept, and getItem returns it for every matching tab, so the
     * update and search methods below act on these same instances. When the activity is recreated
     * the pager restores its fragments instead, and instantiateItem takes those in their place.
     */
    private var chatFragment = ChatFragment()
    private var anttFragment = AnttFragment()
    private var workDayFragment = WorkDayFragment()

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The base adapter returns a fragment already in the FragmentManager for this position if
        // one exists, and only otherwise calls getItem.
        val fragment = super.instantiateItem(container, position)
        // The casts expect the fragment at a position to match its scope id. For ids other than 1
        // to 3, the held fields are left unchanged.
        when (tabTitles[position].id) {
            1 -> chatFragment = fragment as ChatFragment
            2 -> anttFragment = fragment as AnttFragment
            3 -> workDayFragment = fragment as WorkDayFragment
        }
        return fragment
    }

    // Scope ids: 1 = chat, 2 = ANTT, 3 = work day
    override fun getItem(position: Int): Fragment {
        return when (tabTitles[position].id) {
            1 -> {
                chatFragment
            }
            2 -> {
                anttFragment
            }
            3 -> {
                workDayFragment
            }
            else -> {
                chatFragment
            }
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return tabTitles[position].description
    }

    override fun getCount(): Int {
        return tabTitles.size
    }

    /**
     * positionTab indexes tabTitles directly, so it must be below getCount. A tab whose scope id
     * is not 1, 2 or 3 ignores the search.
     */
    fun searchInTab(positionTab: Int, text: String?) {
        when (tabTitles[positionTab].id) {
            1 -> {
                chatFragment.searchText(text)
            }
            2 -> {
                anttFragment.searchText(text)
            }
            3 -> {
                workDayFragment.searchText(text)
            }
        }
    }

    fun updateMessages(chatMain: List<ModelChatMain>) {
        val chatMainStorage = ChatMainStorage(context)
        // Saving comes before the refresh call, so a refresh that reads ChatMainStorage sees this
        // list.
        chatMainStorage.saveConversations(chatMain)
        chatFragment.setListConversations()
    }

    fun updateListAntt(listAntt: List<ModelANTT>) {
        val timelineStorage = TimelineAnttStorage(context)
        timelineStorage.saveTimeline(listAntt)
        anttFragment.setListAntt()
    }

    fun updateListWorkDay(listWorkDay: List<ModelWorkDay>) {
        val timelineWorkStorage = TimelineWorkDayStorage(context)
        timelineWorkStorage.saveTimeLineWorkDay(listWorkDay)
        workDayFragment.setListWorkDay()
    }

    /**
     * These three refresh a fragment without writing to storage. They suit data that was already
     * saved.
     */
    fun setListWorkDay() {
        workDayFragment.setListWorkDay()
    }

    fun setListAntt() {
        anttFragment.setListAntt()
    }

    fun setListChat() {
        chatFragment.setListConversations()
    }

}
