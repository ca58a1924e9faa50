/*
 * Shows the assistants already chosen, one row each with a name and a quit control. Tapping quit
 * passes that row's model to the callback given in setOnClickListener. Nothing here removes the
 * entry or refreshes the list, so the caller must do both. The callback must be set before the
 * first holder is created, because onCreateViewHolder reads the lateinit field.
 */
package br.com.selrotra.abmcontrol.ui.recyclerview.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.model.ModelAssistent

import kotlinx.android.synthetic.main.item_assistent_selected.view.*

class ListAssistentSelectedAdapter(private val context: Context,
                                   private val assistentesSelecionados: List<ModelAssistent>
)
    : RecyclerView.Adapter<ListAssistentSelectedAdapter.ListAssistentSelectedViewHolder>(){

    private lateinit var callback: (ModelAssistent) -> Unit

    // Only ever holds the constructor list; the adapter has no method to replace it.
    private var listaSelecionados: List<ModelAssistent> = assistentesSelecionados

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ListAssistentSelectedViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_assistent_selected, parent, false)

        return ListAssistentSelectedViewHolder(view, context, callback)
    }

    override fun getItemCount(): Int = listaSelecionados.size

    override fun onBindViewHolder(holder: ListAssistentSelectedViewHolder, position: Int) {
        val modelAssistentSelecionado = listaSelecionados[position]
        holder.bind(modelAssistentSelecionado)
    }

    fun setOnClickListener(callback : (modelAssistentSelecionado: ModelAssistent) -> Unit){
        this.callback = callback
    }

    class ListAssistentSelectedViewHolder(
        itemView: View,
        val context: Context,
        val callback: (ModelAssistent) -> Unit
    ) : RecyclerView.ViewHolder(itemView){

        private val campoNome = itemView.item_name_assistent_selecionado
        /**
         * Only this quit view gets a listener; tapping the rest of the row does nothing here.
         */
        private val quit = itemView.item_quit_assistent_selecionado

        /**
         * The listener is set again on each bind so that a recycled holder reports the model it
         * now shows, not the one it first showed.
         */
        fun bind(modelAssistentSelecionado: ModelAssistent) {

            campoNome.text = modelAssistentSelecionado.nome
            quit.setOnClickListener {
                callback(modelAssistentSelecionado)
            }
        }
    }

}
