/*
 * Lists ANTT trips, each showing its vehicle, translated trip type, start date and a nested
 * timeline of its actions. Only trips having a stop motive that matches a search text are kept.
 * listAntt holds every trip, while listAnttFiltred holds the ones on screen. filterItems replaces
 * listAnttFiltred and redraws. Clicking a row passes the whole ModelANTT to the callback, which
 * must be set before holders are created because onCreateViewHolder reads the lateinit field.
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
import br.com.selrotra.abmcontrol.model.ModelANTT
import br.com.selrotra.abmcontrol.model.ModelActionANTT

class ListAnttAdapter(val context: Context, private val listAntt: List<ModelANTT>):
    RecyclerView.Adapter<ListAnttAdapter.ViewHolder>() {

    private lateinit var callback: (modelAntt: ModelANTT) -> Unit
    /**
     * Starts as the same reference as listAntt, so every trip shows until a filter is applied.
     */
    private var listAnttFiltred: List<ModelANTT> = listAntt

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_antt, parent, false)
        return ViewHolder(view, context, callback)
    }

    override fun getItemCount(): Int {
        return listAnttFiltred.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(listAnttFiltred[position])
    }

    fun filterItems(text: String?){
        // A null or empty text restores the full list.
        if(text?.isNotEmpty() == true) {
            listAnttFiltred = listAntt.filter{ antt ->
                // mantem a viagem se algum motivo de parada contem o texto
                var found = false
                antt.acao.forEach { action: ModelActionANTT ->
                    if (action.codigoMotivoParada != null &&
                        context.getString(action.idTranslateStopMotive).contains(text, true)) {
                        found = true
                    }
                }
                found
            }.toMutableList()
        }else{
            listAnttFiltred = listAntt
        }

        // Filtering can remove any rows, so every position is redrawn.
        notifyDataSetChanged()
    }

    fun setOnClickListener(callback: (modelAntt: ModelANTT) -> Unit) {
        this.callback = callback
    }

    class ViewHolder(itemView: View, val context: Context, val callback: (modelAntt: ModelANTT) -> Unit) :
        RecyclerView.ViewHolder(itemView) {

        private val vehicle: TextView =
            itemView.findViewById(R.id.itemAnttVehicleDescription)

        private val tripType: TextView =
            itemView.findViewById(R.id.itemAnttTripType)

        private val tripDate: TextView =
            itemView.findViewById(R.id.itemAnttTripDate)

        private val timeline: RecyclerView =
            itemView.findViewById(R.id.itemAnttRecyclerViewTimeline)

        fun bindView(antt: ModelANTT) {

            itemView.setOnClickListener {
                callback(antt)
            }

            vehicle.text = antt.vehicle

            tripType.text = context.getString(antt.idTranslateTripType)

            tripDate.text = antt.timestampInicioViagem.formateTimestampForDate()

            // Builds a new nested adapter on each bind so that a recycled row shows this trip's
            // actions and not the previous trip's.
            timeline.adapter = ListAnttTimelineAdapter(context, antt.acao)
        }
    }
}
