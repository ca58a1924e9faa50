/*
 * Lists one work day's actions as timeline rows, each with its hour, a description and a date that
 * may be hidden. onBindViewHolder formats the previous action's date and passes it to bind, which
 * compares it with the current action's date. The first row gets no previous date, so it never
 * shows a date.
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
import br.com.selrotra.abmcontrol.model.ModelActionWorkDay

class ListWorkDayTimelineAdapter (
    val context: Context,
    private val listActionWorkday: List<ModelActionWorkDay>
    ) : RecyclerView.Adapter<ListWorkDayTimelineAdapter.ListWorkDayTimelineViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListWorkDayTimelineViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_action_workday, parent, false)
        return ListWorkDayTimelineViewHolder(view, context)
    }

    override fun getItemCount(): Int {
        return listActionWorkday.size
    }

    override fun onBindViewHolder(holder: ListWorkDayTimelineViewHolder, position: Int) {
        // Example: for actions on days A, A, B, row 0 gets null, row 1 gets A and hides its date,
        // and row 2 gets A and shows B.
        val datePrevious = if(position > 0) listActionWorkday[position-1].timestamp.formateTimestampForDate() else null
        holder.bind(listActionWorkday[position], datePrevious)
    }

    class ListWorkDayTimelineViewHolder(
        itemView: View,
        val context: Context
    ) : RecyclerView.ViewHolder(itemView) {

        private val hour: TextView = itemView.findViewById(R.id.itemWorkDayTimelineHour)
        private val date: TextView = itemView.findViewById(R.id.itemWorkDayTimelineDate)
        private val actionDescription: TextView = itemView.findViewById(R.id.itemWorkDayTimelineActionDescription)

        fun bind (itemAction: ModelActionWorkDay, datePrevious: String?) {

            hour.text  = itemAction.timestamp.formateTimestampForHour()
            // The start flag is checked before the end flag, so an action with both set is
            // labelled as the start; with neither set, its translated motive is shown.
            actionDescription.text = when {
                itemAction.inicio -> context.getString(R.string.workDayInicioJornada)
                itemAction.fim -> context.getString(R.string.workDayFimJornada)
                else -> context.getString(itemAction.idTranslateMotive)
            }

            // The date is shown only when it differs from the previous action's date
            if (datePrevious != null ) {
                val dateCurrent = itemAction.timestamp.formateTimestampForDate()

                if (dateCurrent == datePrevious) {
                    // Both text and visibility are set in every branch because holders are reused
                    // across positions.
                    date.visibility = View.GONE
                    date.text = ""
                } else {
                    date.visibility = View.VISIBLE
                    date.text = dateCurrent
                }

            } else {
                date.visibility = View.GONE
                date.text = ""
            }



        }
    }


}
