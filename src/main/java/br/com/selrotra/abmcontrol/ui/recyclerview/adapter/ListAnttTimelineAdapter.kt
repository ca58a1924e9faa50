/*
 * Shows a timeline of ModelActionANTT entries in a RecyclerView, one row per entry with its hour,
 * a description and a date label. onBindViewHolder gives each row the formatted date of the entry
 * just before it. The ViewHolder shows its own date only where that date differs, so rows of the
 * same day sit under one date label in list order.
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
import br.com.selrotra.abmcontrol.extension.formateTimestampForHour
import br.com.selrotra.abmcontrol.model.ModelActionANTT

import kotlinx.android.synthetic.main.item_action_antt.view.*

class ListAnttTimelineAdapter(
    private val context: Context,
    private val listActionAntt: List<ModelActionANTT>
) :
    RecyclerView.Adapter<ListAnttTimelineAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_action_antt, parent, false)
        return ViewHolder(view, context)
    }

    override fun getItemCount(): Int = listActionAntt.count()

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val actionAnttCurrent = listActionAntt[position]
        // Row 0 has no predecessor, so it gets null, which bindView treats as hiding the date.
        val datePrevious = if(position > 0) {
            listActionAntt[position - 1].timestamp.formateTimestampForDate()
        } else {
            null
        }
        holder.bindView(actionAnttCurrent, datePrevious)
    }

    // Looks up its three TextViews once at creation through the synthetic view properties of
    // item_action_antt.
    class ViewHolder(itemView: View, val context: Context) : RecyclerView.ViewHolder(itemView) {

        private val hour: TextView = itemView.itemAnttTimelineHour
        private val actionDescription: TextView = itemView.itemAnttTimelineActionDescription
        private val date: TextView = itemView.itemAnttTimelineDate

        fun bindView(actionAntt: ModelActionANTT, datePrevious: String?) {
            hour.text = actionAntt.timestamp.formateTimestampForHour()
            // inicio is checked before fim, so an entry with both flags shows the start text.
            // idTranslateStopMotive is used as a string resource id only when neither flag is set.
            actionDescription.text = if(actionAntt.inicio) context.getString(R.string.anttInicioViagem) else
                if(actionAntt.fim) context.getString(R.string.anttFinalViagem) else
                context.getString(actionAntt.idTranslateStopMotive)
            // The date is only shown when it differs from the previous item's date
            if(datePrevious != null) {
                val dateFormated = actionAntt.timestamp.formateTimestampForDate()
                // Dates are compared as formatted strings: a previous row of the same day hides
                // this label, and a previous row of the day before shows this row's date.
                if(dateFormated == datePrevious) {
                    date.visibility = View.GONE
                    // Both branches set visibility and text, since a recycled holder otherwise
                    // keeps whatever its last bind left.
                    date.text = ""
                } else {
                    date.visibility = View.VISIBLE
                    date.text = dateFormated
                }
            } else {
                date.visibility = View.GONE
                date.text = ""
            }

        }
    }

}
