/*
 * Shows a list of ModelAssistent items in a RecyclerView, with one item_assistent row per entry
 * displaying its nome. The adapter keeps the constructor list as the fixed source and
 * listAssistent as the list currently shown. getItemCount and onBindViewHolder both read
 * listAssistent. filterItens swaps in a new subset of the source and tells the RecyclerView to
 * redraw.
 */
package br.com.selrotra.abmcontrol.ui.recyclerview.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.model.ModelAssistent

class ListShowAssistentAdapter(private val context: Context, private val assistent: List<ModelAssistent>) : RecyclerView.Adapter<ListShowAssistentAdapter.ListAssistentViewHolder>() {

    /**
     * This starts as the full source list and is replaced only by filterItens, so the row count
     * and the bound rows always come from the same list.
     */
    private var listAssistent = assistent

    override fun getItemCount(): Int {
        return listAssistent.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListAssistentViewHolder {
        val viewCreated = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.item_assistent, parent, false)
        return ListAssistentViewHolder(viewCreated, context)
    }

    override fun onBindViewHolder(holder: ListAssistentViewHolder, position: Int) {
        holder.bind(listAssistent[position])
    }

    class ListAssistentViewHolder(itemView: View, val context: Context) : RecyclerView.ViewHolder(itemView){
        private val campoName = itemView.findViewById<TextView>(R.id.itemAssistentDescription)

        fun bind(modelAssistent: ModelAssistent){
            campoName.text = modelAssistent.nome
        }
    }

    /**
     * Filtering always starts from the constructor list, so each call replaces the previous filter
     * instead of narrowing it. Matching is a case-insensitive substring test on data, not on the
     * displayed nome. Empty text matches every item and restores the full list; for example, "ana"
     * keeps an item whose data is "Joana".
     */
    fun filterItens(text: String){
        val listFilterAssistent = mutableListOf<ModelAssistent>()
        for (items in assistent) {
            if (items.data.contains(text, ignoreCase = true)) {
                listFilterAssistent.add(items)
            }
        }
        listAssistent = listFilterAssistent
        // The whole list reference changes, so a full refresh is needed rather than per-item
        // notifications.
        notifyDataSetChanged()
    }
}
