/*
 * Lists ModelANTT entries read from TimelineAnttStorage in a RecyclerView, covering the list with
 * a skeleton placeholder until real data is shown. onCreateView inflates the layout and wires the
 * adapter, skeleton and a first load; onStart reloads, and setListAntt is the outside signal that
 * loading has ended. Every reload goes through setItemsList, which refills the shared listAntt in
 * place for the adapter. An empty result keeps the skeleton up while loading is still expected,
 * and shows the empty-list view once it is not.
 */
package br.com.selrotra.abmcontrol.ui.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.extension.setup
import br.com.selrotra.abmcontrol.model.ModelANTT
import br.com.selrotra.abmcontrol.storage.TimelineAnttStorage
import br.com.selrotra.abmcontrol.ui.component.EmptyList
import br.com.selrotra.abmcontrol.ui.recyclerview.adapter.ListAnttAdapter

import com.faltenreich.skeletonlayout.Skeleton
import com.faltenreich.skeletonlayout.applySkeleton

class AnttFragment : Fragment() {
    lateinit var recyclerViewAntt: RecyclerView
    /**
     * Handed to the adapter as-is, so reloads clear and refill this same instance rather than
     * replacing it.
     */
    private val listAntt = mutableListOf<ModelANTT>()
    private lateinit var skeleton: Skeleton
    private lateinit var adapter: ListAnttAdapter
    private lateinit var emptyList: EmptyList
    private var labelListEmpty: TextView? = null
    /**
     * While true, an empty load leaves the skeleton in place instead of showing the empty-list
     * view; only setListAntt sets it to false.
     */
    private var showLoading = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val fragmentAntt = inflater.inflate(R.layout.fragment_antt, container, false)
        recyclerViewAntt = fragmentAntt.findViewById(R.id.fragmentAnttList)
        emptyList = fragmentAntt.findViewById(R.id.fragmentAnttEmptyList)

        setupRecyclerView(fragmentAntt)
        return fragmentAntt
    }

    /**
     * Needs onCreateView to have set up the adapter first; before that, reading the lateinit
     * adapter throws.
     */
    fun searchText(text: String?) {
        adapter.filterItems(text)
    }

    override fun onStart() {
        super.onStart()
        // Skips the reload until onCreateView has found the list view, which the refresh reads
        // from and restores.
        if (this::recyclerViewAntt.isInitialized) {
            setItemsList(false)
        }
    }

    private fun setupRecyclerView(view: View) {
        this.context?.let { contextTemp ->
            adapter = ListAnttAdapter(contextTemp, listAntt)
            recyclerViewAntt.adapter = adapter

            // Ten placeholder rows drawn from the single-item layout.
            skeleton = recyclerViewAntt.applySkeleton(R.layout.item_antt, 10)
            skeleton.setup(contextTemp)

            skeleton.showSkeleton()

            adapter.setOnClickListener {
                Log.e("HUSS", "ANTT CLicked: " + it.veiculoDescricao)
            }

            setItemsList(false)
        }
    }

    private fun showEmptyList() {
        emptyList.visibility = View.VISIBLE
    }

    private fun hideEmptyList() {
        emptyList.visibility = View.GONE
    }

    /**
     * Reloads the list on the UI thread and picks the placeholder state. With three entries, the
     * real list shows and the empty view hides. With none while loading is still expected, nothing
     * changes. With none after setListAntt, the skeleton gives way to the empty view.
     */
    private fun setItemsList(endLoading: Boolean) {
        activity?.runOnUiThread {
            this.context?.let { context ->
                val dataListAntt = TimelineAnttStorage(context).getTimeline()
                listAntt.clear()
                listAntt.addAll(dataListAntt)

                // Keep the scroll position across the data refresh
                val recyclerViewState = recyclerViewAntt.layoutManager?.onSaveInstanceState()
                adapter.notifyDataSetChanged()
                recyclerViewAntt.layoutManager?.onRestoreInstanceState(recyclerViewState)

                if (dataListAntt.size > 0) {
                    skeleton.showOriginal()
                    hideEmptyList()
                }

                if(endLoading || !showLoading){
                    skeleton.showOriginal()
                    if (dataListAntt.size == 0) {
                        showEmptyList()
                    }
                }
            }
        }
    }

    fun setListAntt() {
        // Later refreshes, such as the one in onStart, then treat an empty result as final, also
        // when this arrives while the fragment is detached.
        showLoading = false
        context?.let {
            setItemsList(true)
        }
    }

}
