/*
 * Lists ModelVehicles in item_vehicle rows as "descricao-placa" text and reports taps through a
 * registered callback. The constructor list stays the source, and listVehicle is what is shown.
 * setOnClickListener must be called before holders are created, because onCreateViewHolder passes
 * the lateinit callback into each one. filterItens replaces the shown list with the source items
 * whose utils field matches.
 */
package br.com.selrotra.abmcontrol.ui.recyclerview.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.model.ModelVehicles

class ListVehicleWorkDayAdapter(private val context: Context, private val vehicles: List<ModelVehicles>) : RecyclerView.Adapter<ListVehicleWorkDayAdapter.ListVehicleWorkdayViewHolder>() {
    /**
     * Holders capture this at creation; reading it unset throws, and setting it again does not
     * affect holders that already exist.
     */
    private lateinit var callback: (ModelVehicles) -> Unit
    private var listVehicle = vehicles

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListVehicleWorkdayViewHolder {
        val viewCreated = LayoutInflater.from(parent.context).inflate(R.layout.item_vehicle, parent, false)
        return ListVehicleWorkdayViewHolder(viewCreated, context, callback)
    }

    override fun getItemCount(): Int {
        return listVehicle.size
    }

    override fun onBindViewHolder(holder: ListVehicleWorkdayViewHolder, position: Int) {
        holder.bind(listVehicle[position])
    }

    class ListVehicleWorkdayViewHolder(itemView: View, val context: Context, val callback: (ModelVehicles) -> Unit): RecyclerView.ViewHolder(itemView) {
        private val campoDescricao = itemView.findViewById<TextView>(R.id.itemVehicleDescription)

        fun bind(modelVehicles: ModelVehicles){
            // Reset on each bind so that recycled rows pass their current item to the callback.
            itemView.setOnClickListener {
                callback(modelVehicles)
            }
            // For example, descricao "Van" and placa "XYZ" give "Van-XYZ".
            campoDescricao.text = modelVehicles.descricao + "-" + modelVehicles.placa
        }
    }

    fun setOnClickListener(callback: (ModelVehicles) -> Unit){
        this.callback = callback
    }

    /**
     * Case-insensitive substring match on utils against the full source list, so filters do not
     * stack and empty text restores all items.
     */
    fun filterItens(text: String){
        val listFilterVehicle = mutableListOf<ModelVehicles>()
        for (items in vehicles) {
            if (items.utils.contains(text, ignoreCase = true)) {
                listFilterVehicle.add(items)
            }
        }
        listVehicle = listFilterVehicle
        notifyDataSetChanged()
    }
}
