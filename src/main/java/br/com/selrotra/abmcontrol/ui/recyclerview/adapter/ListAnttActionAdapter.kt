/*
 * Shows ANTT keyboard actions as cards, each with its description and icon. When a card is
 * clicked, the action's id goes to the callback set through setOnClickListener. Cards with an id
 * of zero or more use a write-action background with red icon and text. Negative ids swap the two
 * colors. setOnClickListener must be called before the RecyclerView creates holders, because
 * onCreateViewHolder reads the lateinit callback and throws if it is unset. Each holder keeps the
 * callback it was created with, so a later call does not reach holders that already exist.
 */
package br.com.selrotra.abmcontrol.ui.recyclerview.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.model.ModelActionAnttKeyboard

class ListAnttActionAdapter(
    private val context: Context,
    private var actions: List<ModelActionAnttKeyboard>
) : RecyclerView.Adapter<ListAnttActionAdapter.ViewHolder>() {

    private lateinit var callback: (idAction: Int) -> Unit

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_antt_action, parent, false)
        // The holder captures the callback now, so rows keep this function even after they are
        // rebound.
        return ViewHolder(view, context, callback)
    }

    override fun getItemCount(): Int {
        return actions.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(actions[position])
    }

    fun setOnClickListener(callback: (idAction: Int) -> Unit) {
        this.callback = callback
    }

    class ViewHolder(itemView: View, val context: Context, val callback: (idAction: Int) -> Unit) :
        RecyclerView.ViewHolder(itemView) {

        private val imageAction: ImageView =
            itemView.findViewById(R.id.itemAnttActionImage)

        private val actionDescription: TextView =
            itemView.findViewById(R.id.itemAnttActionDescription)

        private val layout: CardView =
            itemView.findViewById(R.id.itemAnttActionLayout)

        /**
         * The listener and colors are set again on every bind because a recycled holder may last
         * have shown an action of the other sign.
         */
        fun bindView(action: ModelActionAnttKeyboard) {

            layout.setOnClickListener {
                callback(action.id)
            }

            actionDescription.text = action.description

            imageAction.setImageResource(action.idIcon)

            // Zero falls in this branch. Color.parseColor throws IllegalArgumentException if the
            // resource text is not a color string.
            if(action.id >= 0) {
                layout.setCardBackgroundColor(Color.parseColor(context.getString(R.color.colorWriteAction)))
                imageAction.setColorFilter(ResourcesCompat.getColor(context.resources, R.color.colorRedActionTrip, null))
                actionDescription.setTextColor(Color.parseColor(context.getString(R.color.colorRedActionTrip)))
            }
            else {
                layout.setCardBackgroundColor(Color.parseColor(context.getString(R.color.colorRedActionTrip)))
                imageAction.setColorFilter(ResourcesCompat.getColor(context.resources, R.color.colorWriteAction, null))
                actionDescription.setTextColor(Color.parseColor(context.getString(R.color.colorWriteAction)))
            }
        }
    }
}
