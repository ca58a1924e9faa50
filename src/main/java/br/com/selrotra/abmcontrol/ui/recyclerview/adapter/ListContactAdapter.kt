/*
 * Lists contacts in a RecyclerView using item_contact rows, with optional click and long-click
 * handlers. The handlers are kept on the adapter and copied into each ViewHolder at creation, so
 * they reach every row only if they are set before the list is first laid out. Binding loads the
 * photo through Picasso when one exists. Otherwise ids -2 and -1 get action icons on fixed card
 * colours, and any other id gets a default icon. The phone line shows "+ddi number" when both
 * parts exist and falls back to the hash otherwise.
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
import androidx.recyclerview.widget.RecyclerView

import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.model.ModelContact

import com.squareup.picasso.Picasso

class ListContactAdapter(contacts: List<ModelContact>,
                         private val context: Context
) : RecyclerView.Adapter<ListContactAdapter.ViewHolder>() {
    private var contacts: List<ModelContact> = contacts
    /**
     * Both handlers are nullable, so rows still bind when nothing was registered; a tap or long
     * press then does nothing.
     */
    private var callback: ((ModelContact) -> Unit)? = null
    private var onLongClick: ((ModelContact) -> Unit)? = null

    class ViewHolder(itemView: View, val callback: ((ModelContact) -> Unit)?,
                     val onLongClick: ((ModelContact) -> Unit)?
    ): RecyclerView.ViewHolder(itemView) {
        private val imageContact: ImageView = itemView.findViewById(R.id.itemContactImage)
        private val nameContact: TextView = itemView.findViewById(R.id.itemContactName)
        private val phoneContact: TextView = itemView.findViewById(R.id.itemContactPhone)
        private val layoutImage: CardView = itemView.findViewById(R.id.itemContactViewImage)

        fun bindView( contact: ModelContact) {
            itemView.setOnClickListener {
                callback?.invoke(contact)
            }

            itemView.setOnLongClickListener {
                onLongClick?.invoke(contact)
                // Returning true marks the long press as consumed, so the ordinary click listener
                // does not also fire for the same gesture.
                return@setOnLongClickListener true
            }

            // A photo takes precedence over the id-based icons, so a photo on id -1 or -2 is shown
            // instead of the action icon.
            if(contact.foto != null) {
                Picasso.get().load(contact.foto).into(imageContact)
            } else {
                // Negative ids are action entries (new group / new contact) rather than real contacts
                when(contact.id) {
                    -2 -> {
                        imageContact.setImageResource(R.drawable.ic_add_group)
                        layoutImage.setCardBackgroundColor(Color.parseColor("#FF95D1E3"))
                    }
                    -1 -> {
                        imageContact.setImageResource(R.drawable.ic_add_contact_white)
                        layoutImage.setCardBackgroundColor(Color.parseColor("#FFA7E1B1"))
                    }
                    else -> {
                        imageContact.setImageResource(R.drawable.ic_contact_default_grey)
                        layoutImage.setCardBackgroundColor(Color.parseColor("#FFFFFFFF"))
                    }
                }

            }

            nameContact.text = contact.nome

            // Both parts must be non-null: ddi 1 with number 5550100 gives "+1 5550100", while a
            // null in either one shows the hash instead.
            if(contact.ddi != null && contact.numeroCelular != null) {
                phoneContact.text = "+${contact.ddi} ${contact.numeroCelular}"
            } else {
                phoneContact.text = contact.hash
            }
        }
    }

    fun setOnClickListener(callback: (ModelContact) -> Unit) {
        this.callback = callback
    }

    /**
     * Same capture rule as setOnClickListener: only holders created after this call receive the
     * handler.
     */
    fun setOnlongClickListenet(onLongClick: (ModelContact) -> Unit) {
        this.onLongClick = onLongClick
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context)
            .inflate(R.layout.item_contact, parent, false), callback, onLongClick)

    override fun getItemCount(): Int = contacts.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(contacts[position])
    }
}
