/*
 * Shows a list of action cards, each passing its action to the callback when tapped. Each holder
 * reads the in-progress action id and the in-progress trip from storage once, when it is created.
 * At bind, the card whose action id equals that stored id gets inverted colours and a running
 * chronometer. Its base is set back by the time since the trip's last stored action. Every other
 * card shows no time and has its chronometer stopped.
 */
package br.com.selrotra.abmcontrol.ui.recyclerview.adapter

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.model.ModelActionWorkDayKeyboard
import br.com.selrotra.abmcontrol.model.ModelWorkDay
import br.com.selrotra.abmcontrol.storage.TripInProgressWorkDayStorage
import br.com.selrotra.abmcontrol.storage.TripWorkDayStorage
import br.com.selrotra.abmcontrol.utils.getCurrentTimestamp

class ListWorkDayTimelineActionAdapter (
    private val context: Context,
    private val listAction: List<ModelActionWorkDayKeyboard>,
    private val callback: (ModelActionWorkDayKeyboard) -> Unit
) : RecyclerView.Adapter<ListWorkDayTimelineActionAdapter.ListTimelineActionViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListTimelineActionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_workday_action, parent, false)
        return ListTimelineActionViewHolder(view, context, callback)
    }

    override fun getItemCount(): Int = listAction.count()

    override fun onBindViewHolder(holder: ListTimelineActionViewHolder, position: Int) {
        holder.bind(listAction[position])
    }

    /**
     * Uses its own context and callback parameters rather than the adapter's fields.
     */
    inner class ListTimelineActionViewHolder(
        itemView: View,
        val context: Context,
        val callback: (ModelActionWorkDayKeyboard) -> Unit
        ) : RecyclerView.ViewHolder(itemView) {

        private val campoDescricaoAction: TextView = itemView.findViewById(R.id.itemWorkDayActionDescription)
        private val campoImageAction: ImageView = itemView.findViewById(R.id.itemWorkDayActionImage)
        private val campoTempo: Chronometer = itemView.findViewById(R.id.itemWorkDayTempo)
        private val layout: CardView = itemView.findViewById(R.id.itemWorkDayLayout)

        /**
         * Read once per holder, so a change in storage after creation is not seen when the holder
         * is bound again.
         */
        private val idActionInProgress: Int? = TripWorkDayStorage(context).getWorkDayStorage()
        private val itemTripInProgress: ModelWorkDay? = TripInProgressWorkDayStorage(context).getWorkDayTripInProgress()
        val id: Int? = itemTripInProgress?.acoes?.lastOrNull()?.id
        // Read at each bind, so a holder bound again later shows the time elapsed until then. With
        // no stored action the elapsed time is 0.
        private val timeWhenLeft get() = getCurrentTimestamp() - (itemTripInProgress?.acoes?.lastOrNull()?.timestamp ?: getCurrentTimestamp())

        fun bind (action: ModelActionWorkDayKeyboard) {

            layout.setOnClickListener {
                callback(action)
            }

            // Shows the elapsed time as [Hh:][Mm:]Ss
            campoTempo.onChronometerTickListener = Chronometer.OnChronometerTickListener { chronometer ->
                    val time = SystemClock.elapsedRealtime() - chronometer.base
                    // Worked example: time 3,725,000 ms gives h=1, m=2, s=5 and the text
                    // "1h:2m:5s"; 45,000 ms gives "45s"; 3,605,000 ms gives m=0, so the minutes
                    // part is left out and the text is "1h:5s".
                    val h   = (time / 3600000)
                    val m = (time - h * 3600000) / 60000
                    val s = (time - h * 3600000 - m * 60000) / 1000
                    val hh = if (h > 0) "$h" + "h:" else ""
                    val mm = if (m > 0) "$m" + "m:" else ""
                    val ss = s.toString()
                    chronometer.text = "$hh$mm${ss}s"
            }
            // Resets the base to now, so the time reads from zero unless the in-progress branch
            // moves it back.
            campoTempo.base = SystemClock.elapsedRealtime()

            // A null action id throws here. A null stored id never equals a non-null action id, so
            // with nothing stored every card takes the else branch.
            when (action.id!!) {
                idActionInProgress -> {
                    layout.setCardBackgroundColor(Color.parseColor(context.getString(R.color.colorRedActionTrip)))
                    campoDescricaoAction.setTextColor(Color.parseColor(context.getString(R.color.colorWriteAction)))
                    campoImageAction.setColorFilter(Color.parseColor(context.getString(R.color.colorWriteAction)))
                    campoTempo.setTextColor(Color.parseColor(context.getString(R.color.colorWriteAction)))
                    // The stored time difference is multiplied by 1000 to match elapsedRealtime's
                    // milliseconds; for example, 90 moves the base 90,000 ms back and the card
                    // shows "1m:30s".
                    campoTempo.base = SystemClock.elapsedRealtime() - (timeWhenLeft * 1000)
                    campoTempo.start()
                }
                else -> {
                    layout.setCardBackgroundColor(Color.parseColor(context.getString(R.color.colorWriteAction)))
                    campoDescricaoAction.setTextColor(Color.parseColor(context.getString(R.color.colorRedActionTrip)))
                    campoImageAction.setColorFilter(Color.parseColor(context.getString(R.color.colorRedActionTrip)))
                    // Clearing the text and stopping the chronometer keeps a recycled card that
                    // was in progress from ticking on.
                    campoTempo.text = ""
                    campoTempo.stop()
                }
            }
            campoDescricaoAction.text = action.description
            // A null icon id throws here.
            campoImageAction.setImageResource(action.idIcon!!)

        }
    }
}
