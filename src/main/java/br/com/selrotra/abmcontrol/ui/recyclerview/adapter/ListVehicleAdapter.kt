/*
 * Lists ModelVehicles rows showing ras_vei_veiculo. A row whose ras_mot_nome is set is shown as
 * taken: a "used by" message appears and the row is faded. setOnClickListener must run before the
 * RecyclerView creates its first holder, because onCreateViewHolder passes the lateinit callback
 * into each holder. filterItens rebuilds the displayed list from the constructor list by matching
 * the vehicle field.
 */
package br.com.selrotra.abmcontrol.ui.recyclerview.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.model.ModelVehicles

class ListVehicleAdapter(val activity: Activity, private val listVehicleAntt: List<ModelVehicles>) : RecyclerView.Adapter<ListVehicleAdapter.ViewHolder>() {

    /**
     * Reading this before setOnClickListener throws UninitializedPropertyAccessException. Each
     * holder copies the value when it is created, so replacing the callback later does not reach
     * holders that already exist.
     */
    private lateinit var callback: (ModelVehicles) -> Unit
    private var vehiclesFiltred: List<ModelVehicles> = listVehicleAntt

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.item_vehicle, parent, false)
        return ViewHolder(view, activity, callback)
    }

    override fun getItemCount(): Int {
        return vehiclesFiltred.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(vehiclesFiltred[position])
    }

    class ViewHolder(itemView: View, val activity: Activity, val callback: (ModelVehicles) -> Unit) : RecyclerView.ViewHolder(itemView){
        private val vehicle = itemView.findViewById<TextView>(R.id.itemVehicleDescription)
        private val messageUsed = itemView.findViewById<TextView>(R.id.itemVehicleUsedBy)

        fun bindView(vehicleAntt: ModelVehicles){
            // The listener is reattached on every bind so that a recycled row reports the item it
            // currently shows.
            itemView.setOnClickListener {
                callback(vehicleAntt)
            }
            vehicle.text = vehicleAntt.ras_vei_veiculo
            // Both branches set visibility, text and alpha because holders are reused; otherwise a
            // faded row with a message could carry over onto a free vehicle.
            if(vehicleAntt.ras_mot_nome != null){
                messageUsed.visibility = View.VISIBLE
                // "$1" is a literal placeholder here, since $ followed by a digit is not a Kotlin
                // template, and it is replaced with the driver name.
                messageUsed.text = activity.getString(R.string.mensagemVeiculoUsadoPor).replace("$1", vehicleAntt.ras_mot_nome)
                itemView.alpha = 0.3f
            }else{
                messageUsed.visibility = View.GONE
                messageUsed.text = ""
                itemView.alpha = 1f
            }
        }
    }

    /**
     * Case-insensitive substring match on vehicle, always against the full constructor list; empty
     * text brings back every vehicle.
     */
    fun filterItens(text: String){
        val listFilterVehicle = mutableListOf<ModelVehicles>()
        for (items in listVehicleAntt) {
            if (items.vehicle.contains(text, ignoreCase = true)) {
                listFilterVehicle.add(items)
            }
        }
        vehiclesFiltred = listFilterVehicle
        notifyDataSetChanged()
    }

    fun setOnClickListener(callback: (ModelVehicles) -> Unit){
        this.callback = callback
    }

}
