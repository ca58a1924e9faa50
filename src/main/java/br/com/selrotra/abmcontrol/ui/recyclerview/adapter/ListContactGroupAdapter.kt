/*
 * Binds a list of ModelContact rows for choosing group members, and marks each row as already
 * included, selected, or neither. onCreateViewHolder gives every new holder the callback stored by
 * setOnClickListener, plus the included list. onBindViewHolder passes the selected list to
 * bindView on each bind. setOnClickListener must run before the first holder is created, because
 * reading the unset lateinit callback throws.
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

class ListContactGroupAdapter(
    private val context: Context,
    private val contacts: List<ModelContact>,
    private val contactsSelected: List<ModelContact>,
    private val contactsIncludeds: List<ModelContact>
) : RecyclerView.Adapter<ListContactGroupAdapter.ViewHolder>() {
    /**
     * Each ViewHolder copies this when it is created, so a later setOnClickListener call reaches
     * only holders created after that call.
     */
    private lateinit var callback: (ModelContact) -> Unit

    /**
     * Holds the included list for its whole life, but receives the selected list anew on each
     * bind.
     */
    class ViewHolder(itemView: View, private val callback: (ModelContact) -> Unit, private val contactsIncludeds: List<ModelContact>, private val context: Context) : RecyclerView.ViewHolder(itemView){
        private val imageContact = itemView.findViewById<ImageView>(R.id.itemContactGroupImage)
        private val nameContact = itemView.findViewById<TextView>(R.id.itemContactGroupName)
        private val phoneContact = itemView.findViewById<TextView>(R.id.itemContactGroupPhone)
        private val layoutImage = itemView.findViewById<CardView>(R.id.itemContactGroupViewImage)
        private val layoutSelectedIndicator = itemView.findViewById<CardView>(R.id.itemContactGroupViewSelected)

        fun bindView(contact: ModelContact, contactsSelected: List<ModelContact> ){
            // A contact counts as included when some included entry's hash, prefixed with '#',
            // equals its hash. For example, an included hash "abc" matches a contact whose hash is
            // "#abc".
            val contactIncluded = contactsIncludeds.any { "#${it.hash}" == contact.hash }
            // The listener is replaced on every bind so a recycled holder reports its current
            // contact. Included contacts swallow taps.
            itemView.setOnClickListener {
                if(!contactIncluded) callback.invoke(contact)
            }

            if(contact.foto != null){
                Picasso.get()
                    .load(contact.foto)
                    .into(imageContact)
                // A recycled holder may still carry an "add" entry's colour.
                layoutImage.setCardBackgroundColor(Color.parseColor("#FFFFFFFF"))
            } else {
                // Ids -2 and -1 mark the "add group" and "add contact" entries
                when(contact.id){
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
            // Order matters: an included contact shows the already-included text even when it has
            // a phone number.
            when {
                contactIncluded -> {
                    phoneContact.text = context.getString(R.string.contatoJaIncluso)
                }
                // With ddi 55 and numeroCelular "11 99999-0000" this shows "+55 11 99999-0000". If
                // either value is null, the hash is shown instead.
                contact.ddi != null && contact.numeroCelular!= null -> {
                    phoneContact.text = "+${contact.ddi} ${contact.numeroCelular}"
                }
                else -> {
                    phoneContact.text = contact.hash
                }
            }
            // Membership uses ModelContact equality. Both branches set visibility so a recycled
            // row drops a stale indicator.
            if (contactsSelected.contains(contact)){
                layoutSelectedIndicator.visibility = View.VISIBLE
            } else {
                layoutSelectedIndicator.visibility = View.GONE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_contact_group, parent, false)
        return ViewHolder(itemView, callback, contactsIncludeds, context)
    }

    override fun getItemCount(): Int {
        return contacts.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(contacts[position], contactsSelected)
    }

    /**
     * Call before the RecyclerView creates holders, since only holders created afterwards receive
     * this callback.
     */
    fun setOnClickListener(callback : (ModelContact) -> Unit){
        this.callback = callback
    }
}
