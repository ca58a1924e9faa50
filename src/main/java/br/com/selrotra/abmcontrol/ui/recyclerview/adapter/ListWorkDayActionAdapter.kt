package br.com.selrotra.abmcontrol.ui.recyclerview.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.model.ModelActionListWorkDay
import br.com.selrotra.abmcontrol.model.ModelActionWorkDayKeyboard

class ListWorkDayActionAdapter(private val context: Context, private val listaActions: List<ModelActionListWorkDay>) : RecyclerView.Adapter<ListWorkDayActionAdapter.ListWorkDayActionViewHolder>() {
    /**
     * Both this and callbackAdapter must be registered before the first bind. onBindViewHolder and bind
     * read them, and an unset lateinit throws.
     */
    private lateinit var callback: (ModelActionWorkDayKeyboard) -> Unit
    //função que recebe cada adapter interno criado
    private lateinit var callbackAdapter: (ListWorkDayTimelineActionAdapter) -> Unit

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : ListWorkDayActionViewHolder {
        val viewCreated = LayoutInflater.from(context).inflate(R.layout.item_workday_list_action, parent, false)
        return ListWorkDayActionViewHolder(viewCreated, context)
    }

    override fun getItemCount(): Int {
        return listaActions.size
    }

    override fun onBindViewHolder(holder: ListWorkDayActionViewHolder, position: Int) {
        val section = listaActions[position]
        holder.bind(section, callback)
    }

    /**
     * Declared inner so bind can reach the outer callbackAdapter.
     */
    inner class ListWorkDayActionViewHolder(itemView: View, val context: Context): RecyclerView.ViewHolder(itemView){
        private val campoTexto = itemView.findViewById<TextView>(R.id.item_lista_action_description)
        private val actions = itemView.findViewById<RecyclerView>(R.id.item_lista_action_recyclerview)

        fun bind(section: ModelActionListWorkDay, callback: (ModelActionWorkDayKeyboard) -> Unit){
            // A new inner adapter is built on every bind, including rebinds of recycled holders.
            // The registered function therefore gets one adapter per bind, not one per section.
            val adapter = ListWorkDayTimelineActionAdapter(context, section.action, callback)
            actions.adapter = adapter
            campoTexto.text = section.description
            //entrega o adapter interno à função registrada
            callbackAdapter(adapter)
        }

    }

    /**
     * The callback is handed to inner adapters at bind time, so replacing it only affects rows
     * bound afterwards.
     */
    fun setOnitemClickListener(callback: (ModelActionWorkDayKeyboard) -> Unit){
        this.callback = callback
    }

    //registra a função que recebe o adapter interno
    fun getAdapter(callbackAdapter: (ListWorkDayTimelineActionAdapter) -> Unit){
        this.callbackAdapter = callbackAdapter
    }

}
