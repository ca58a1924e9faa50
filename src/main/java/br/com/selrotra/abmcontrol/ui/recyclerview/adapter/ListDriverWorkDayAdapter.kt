/*
 * Lists drivers by name for a workday choice, with a text filter and a tap callback. filterItens
 * replaces the shown list, which starts as the full list, and notifyDataSetChanged rebinds every
 * row. getItemCount and onBindViewHolder read only the filtered list. Drivers with emViagem set
 * are dimmed and disabled.
 */
package br.com.selrotra.abmcontrol.ui.recyclerview.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.model.ModelDriver

class ListDriverWorkDayAdapter (
    val activity: Activity,
    private val listDriver: List<ModelDriver>
) : RecyclerView.Adapter<ListDriverWorkDayAdapter.ListDriverViewHolder>() {

    private lateinit var callback: (ModelDriver) -> Unit
    /**
     * Starts as the same list as listDriver. filterItens swaps in a new filtered copy and leaves
     * listDriver unchanged.
     */
    private var listDriversFiltred = listDriver

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListDriverViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_driver_workday , parent , false)
        // The callback is captured here, so setOnClickListener must run before the first holder is
        // made.
        return ListDriverViewHolder(view, activity, callback)
    }

    override fun getItemCount(): Int = listDriversFiltred.size

    override fun onBindViewHolder(holder: ListDriverViewHolder, position: Int) {
        holder.bind(listDriversFiltred[position])
    }

    fun filterItens(text: String){
        // Matching is case-insensitive on codeNome, not nome. For example, text "ab" keeps
        // "AB-12", and an empty string keeps every driver.
        listDriversFiltred = listDriver.filter { modelDriver ->
            modelDriver.codeNome.contains(text, true)
        }.toMutableList()
        // The whole list can change at once, so every row is rebound.
        notifyDataSetChanged()
    }

    fun setOnClickListener(callback: (ModelDriver) -> Unit){
        this.callback = callback
    }

    class ListDriverViewHolder(itemview: View, val activity: Activity, val callback: (ModelDriver) -> Unit) : RecyclerView.ViewHolder(itemview){

        private val driver = itemview.findViewById<TextView>(R.id.itemDriverDescription)
        private val useToBy = itemview.findViewById<TextView>(R.id.itemDriverUsedBy)

        fun bind(modelDriver: ModelDriver){
            itemView.setOnClickListener {
                callback.invoke(modelDriver)
            }
            driver.text = modelDriver.nome

            // Both branches set text, alpha and enabled state because holders are recycled. A
            // disabled row doesn't pass taps to its click listener.
            if(modelDriver.emViagem){
                useToBy.text = activity.getString(R.string.mensagemMotoristaOcupado)
                itemView.alpha = 0.3F
                itemView.isEnabled = false
            } else {
                useToBy.text = ""
                itemView.alpha = 1F
                itemView.isEnabled = true
            }

        }
    }
}
