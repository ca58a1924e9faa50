/*
 * Shows the stored work days in a RecyclerView, with a skeleton placeholder while loading and an
 * EmptyList view once loading has ended with no data. onCreateView finds the views and calls
 * setupRecyclerView, which builds the adapter over listWorkDay, shows the skeleton and runs the
 * first load. setItemList refills that same list from TimelineWorkDayStorage, and onStart calls it
 * again on every start. The loading state ends for good when setListWorkDay is called. After that,
 * an empty result reveals the empty view instead of keeping the skeleton.
 */
package br.com.selrotra.abmcontrol.ui.fragment

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.extension.setup
import br.com.selrotra.abmcontrol.model.ModelWorkDay
import br.com.selrotra.abmcontrol.storage.TimelineWorkDayStorage
import br.com.selrotra.abmcontrol.ui.component.EmptyList
import br.com.selrotra.abmcontrol.ui.recyclerview.adapter.ListWorkDayAdapter
import com.faltenreich.skeletonlayout.Skeleton
import com.faltenreich.skeletonlayout.applySkeleton

class WorkDayFragment : Fragment() {

    /**
     * Public and lateinit so that onStart can check whether onCreateView has run before reloading.
     */
    lateinit var recyclerViewWorkDay: RecyclerView
    private lateinit var labelListEmpty: TextView
    /**
     * Only cleared and refilled, never reassigned, because this instance is the one handed to the
     * adapter.
     */
    private val listWorkDay: MutableList<ModelWorkDay> = mutableListOf()
    private lateinit var emptList: EmptyList
    private lateinit var adapter: ListWorkDayAdapter
    /**
     * Becomes false once setListWorkDay runs and never returns to true, so from then on every
     * reload may show the empty view.
     */
    private var showLoading = true
    private lateinit var skeleton: Skeleton

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val viewRoot = inflater.inflate(R.layout.fragment_workday, container, false)
        recyclerViewWorkDay = viewRoot.findViewById(R.id.fragmentWorkDayList)
        emptList = viewRoot.findViewById(R.id.fragmentWorkDayEmptyList)

        setupRecyclerView(viewRoot)

        return viewRoot
    }

    /**
     * Needs the adapter, so calling it before setupRecyclerView has run with a non-null context
     * throws UninitializedPropertyAccessException.
     */
    fun searchText(text: String?){
        adapter.filterItens(text)
    }

    override fun onStart() {
        super.onStart()
        // A first start repeats the load that setupRecyclerView just did. Later starts pick up
        // storage changes.
        if(this::recyclerViewWorkDay.isInitialized){
            setItemList(false)
        }
    }

    private fun showEmptyList(){
        emptList.visibility = View.VISIBLE
    }

    private fun hideEmptyList(){
        emptList.visibility = View.GONE
    }

    private fun setupRecyclerView(view: View){
        context?.let {
            adapter = ListWorkDayAdapter(it, listWorkDay)
            recyclerViewWorkDay.adapter = adapter
            adapter.notifyDataSetChanged()

            // Covers the list with 12 placeholder rows of the item layout until showOriginal is
            // called.
            skeleton = recyclerViewWorkDay.applySkeleton(R.layout.item_workday, 12)
            skeleton.setup(it)
            skeleton.showSkeleton()

            adapter.setOnClickListener { modelClicked ->
            }

            setItemList(false)
        }
    }

    private fun setItemList(endLoading: Boolean) {
        // Runs on the main thread because the adapter is notified and views change visibility.
        // With no activity attached, nothing happens.
        activity?.runOnUiThread {
            context?.let {

                val dataListWorkDay = TimelineWorkDayStorage(it).getTimeLineWorkDay()

                listWorkDay.clear()
                listWorkDay.addAll(dataListWorkDay)

                //indica a posicao atual do scroll
                val recyclerViewState: Parcelable? =
                    recyclerViewWorkDay.layoutManager?.onSaveInstanceState()

                // Runs between saving and restoring the layout state so that the full refresh
                // keeps the scroll position.
                adapter.notifyDataSetChanged()

                //restaura a posicao salva do scroll
                recyclerViewWorkDay.layoutManager?.onRestoreInstanceState(recyclerViewState)

                // Any data reveals the list at once, whether or not loading has ended.
                if(dataListWorkDay.isNotEmpty()) {
                    skeleton.showOriginal()
                    hideEmptyList()
                }

                // Example: the first load returns nothing while showLoading is true, so the
                // skeleton stays and no empty view appears. Once setListWorkDay calls this with
                // true, the skeleton is removed and, if the list is still empty, the empty view is
                // shown.
                if(endLoading || !showLoading) {
                    skeleton.showOriginal()
                    if(dataListWorkDay.isEmpty()) {
                        showEmptyList()
                    }
                }
            }
        }
    }

    fun setListWorkDay(){
        showLoading = false
        setItemList(true)
    }
}
