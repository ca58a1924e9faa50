/*
 * Lists ModelAssistent entries as clickable rows, highlighting selected ones and dimming those
 * whose id is found in assistentesJornada. filterItens narrows the shown list by a
 * case-insensitive match on data and redraws everything. setOnClickListener must run before the
 * RecyclerView creates its first holder, because onCreateViewHolder reads the lateinit callback
 * and throws UninitializedPropertyAccessException if it is unset.
 */
package br.com.selrotra.abmcontrol.ui.recyclerview.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.extension.assistentesJornada
import br.com.selrotra.abmcontrol.model.ModelAssistent

import kotlinx.android.synthetic.main.item_assistent.view.*

class ListAssistentAdapter(
    private val context: Context,
    private val assistent: List<ModelAssistent>
) :
    RecyclerView.Adapter<ListAssistentAdapter.ListAssistentViewHolder>() {

    // Each holder captures the value current when it is created, so replacing the callback later
    // reaches only holders created afterwards.
    private lateinit var callback: (ModelAssistent) -> Unit

    // filterItens always filters from the constructor list, so widening a search brings entries
    // back.
    private var listAssistent: List<ModelAssistent> = assistent

    override fun getItemCount(): Int = listAssistent.size

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ListAssistentViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_assistent, parent, false)

        return ListAssistentViewHolder(view, context, callback)
    }

    override fun onBindViewHolder(holder: ListAssistentViewHolder, position: Int) {
        val modelAssistent = listAssistent[position]
        holder.bind(modelAssistent)
    }

    fun setOnClickListener(callback: (modelAssistent: ModelAssistent) -> Unit) {
        this.callback = callback
    }

    fun filterItens(text: String) {
        // Matching is on data, not on nome which the row displays; empty text matches every entry,
        // because contains("") is true.
        listAssistent = assistent.filter { assistentes ->
            assistentes.data.contains(text, true)
        }.toMutableList()
        notifyDataSetChanged()
    }

    class ListAssistentViewHolder(
        itemView: View,
        val context: Context,
        val callback: (ModelAssistent) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        private val campoName = itemView.itemAssistentDescription
        private var itemSelecionado = itemView.itemAssistentCheck
        private val layout = itemView.ltajud
        private val cardIcon = itemView.cardOne


        fun bind(modelAssistent: ModelAssistent) {
            itemView.setOnClickListener {
                callback(modelAssistent)
            }
            campoName.text = modelAssistent.nome
            // Alpha is reset first because a recycled holder may still carry 0.5 from an entry it
            // showed earlier.
            campoName.alpha = 1f
            for (assistentesJornadas in assistentesJornada) {

                if (assistentesJornadas.id == modelAssistent.id) {
                    // This writes selecionado on the shared model itself, so the flag stays set
                    // after the row scrolls away; the loop never sets it back to false.
                    modelAssistent.selecionado = true
                    layout.isClickable = false
                    campoName.alpha = 0.5f
                }
            }
            if (modelAssistent.selecionado) {
                cardIcon.visibility = View.VISIBLE
                // The colour is read from a resource as a string and parsed. Selected rows get
                // colorPrimary and a visible cardIcon; the others get colorWriteAction and no
                // icon.
                itemSelecionado.setCardBackgroundColor(Color.parseColor(context.getString(R.color.colorPrimary)))
            } else {
                cardIcon.visibility = View.GONE
                itemSelecionado.setCardBackgroundColor(Color.parseColor(context.getString(R.color.colorWriteAction)))
            }


        }
    }
}
