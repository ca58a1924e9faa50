/*
 * Shows a list of work days, each row with its start date, its vehicle text and a nested timeline
 * of its actions drawn by ListWorkDayTimelineAdapter. The adapter keeps the full list and a
 * filtered list; getItemCount and onBindViewHolder read only the filtered one, which filterItens
 * replaces before redrawing. setOnClickListener must be called before the first view holder is
 * created, because onCreateViewHolder hands the lateinit callback to each new holder.
 */
package br.com.selrotra.abmcontrol.ui.recyclerview.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.extension.formateTimestampForDate
import br.com.selrotra.abmcontrol.model.ModelWorkDay

class ListWorkDayAdapter (
    val context: Context,
    private val listWorkDay: List<ModelWorkDay>
) : RecyclerView.Adapter<ListWorkDayAdapter.ListWorkDayViewHolder>() {

    /**
     * Unset until setOnClickListener runs; reading it before then in onCreateViewHolder throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var callback: (ModelWorkDay) -> Unit
    /**
     * Starts as the same list as listWorkDay, so every day shows until a filter is applied.
     */
    private var listWorkDayFiltred: List<ModelWorkDay> = listWorkDay

    override fun getItemCount(): Int {
        return listWorkDayFiltred.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListWorkDayViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_workday, parent, false)
        return ListWorkDayViewHolder(view, context, callback)
    }

    override fun onBindViewHolder(holder: ListWorkDayViewHolder, position: Int) {
        holder.bind(listWorkDayFiltred[position])
    }

    // Keeps the work days having at least one action whose translated motive contains the text
    fun filterItens (textFilter: String?) {
        if (textFilter != null) {
            if (textFilter.isNotEmpty()) {
                val listFilter = mutableListOf<ModelWorkDay>()
                listWorkDay.forEach { modelWorkDay ->
                    var containsFlag = false
                    modelWorkDay.acoes.forEach { acao ->
                        if (acao.id != null) {
                            // The match ignores case and skips actions with a null id; for
                            // example, the text "lun" keeps a day with an action whose motive
                            // reads "Lunch".
                            if (context.getString(acao.idTranslateMotive).contains(textFilter, true)) {
                                containsFlag = true
                            }
                        }
                    }
                    if (containsFlag) {
                        listFilter.add(modelWorkDay)
                    }
                }
                listWorkDayFiltred = listFilter.toMutableList()
            } else {
                // Empty text and null text both restore the full list.
                listWorkDayFiltred = listWorkDay
            }
        } else {
            listWorkDayFiltred = listWorkDay
        }
        // The whole list is redrawn because the filtered count can change.
        notifyDataSetChanged()
    }

    fun setOnClickListener(callback: (ModelWorkDay) -> Unit) {
       this.callback = callback
    }

    /**
     * The callback is fixed when the holder is made, so a later setOnClickListener call reaches
     * only holders created after it.
     */
    class ListWorkDayViewHolder (
        itemView: View,
        val context: Context,
        val callback: (ModelWorkDay) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        private val tripDate: TextView = itemView.findViewById(R.id.itemWorkDayTripDate)
        private val timeLine: RecyclerView = itemView.findViewById(R.id.itemWorkDayRecyclerViewTimeline)
        private val vehicle: TextView = itemView.findViewById(R.id.itemWorkDayVehicleDescription)

        fun bind (workDay: ModelWorkDay) {

            // Set again at each bind so a recycled holder reports the day it now shows.
            itemView.setOnClickListener {
                callback(workDay)
            }

            tripDate.text = workDay.viagemTimestampInicio.formateTimestampForDate()
            // A new timeline adapter is built at every bind for that day's actions.
            timeLine.adapter = ListWorkDayTimelineAdapter(context, workDay.acoes)
            vehicle.text = workDay.veiculo.vehicleUtils
        }
    }
}
