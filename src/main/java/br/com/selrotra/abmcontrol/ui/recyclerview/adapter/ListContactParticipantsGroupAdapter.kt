/*
 * Shows a group's participants as rows with photo and name, and each row reports taps through the
 * callback registered with setOnClickListener. Each holder captures the callback in
 * onCreateViewHolder. It must therefore be set before the list first lays out, or the lateinit
 * read throws.
 */
package br.com.selrotra.abmcontrol.ui.recyclerview.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.model.ModelContact

import com.squareup.picasso.Picasso

class ListContactParticipantsGroupAdapter(
    private val context: Context,
    private val contacts: List<ModelContact>
) : RecyclerView.Adapter<ListContactParticipantsGroupAdapter.ViewHolder>() {
    /**
     * Read only when a holder is created; existing holders keep the callback they were built with.
     */
    private lateinit var callback: (ModelContact) -> Unit

    class ViewHolder(itemView: View, val callback: (ModelContact) -> Unit) : RecyclerView.ViewHolder(itemView){
        private val imageContact = itemView.findViewById<ImageView>(R.id.itemContactParticipantsGroupImage)
        private val nameContact = itemView.findViewById<TextView>(R.id.itemContactParticipantsGroupName)

        fun bindView(contact: ModelContact){
            // Rebinding replaces the listener so a recycled row passes its new contact rather than
            // the one it showed before.
            itemView.setOnClickListener {
                callback.invoke(contact)
            }
            // Without a photo, the default icon is set explicitly, replacing any image a recycled
            // row still shows.
            if(contact.foto != null){
                Picasso.get()
                    .load(contact.foto)
                    .into(imageContact)
            } else {
                imageContact.setImageResource(R.drawable.ic_contact_default_grey)
            }

            nameContact.text = contact.nome
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_contact_participants, parent, false)
        return ViewHolder(itemView, callback)
    }

    override fun getItemCount(): Int {
        return contacts.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(contacts[position])
    }

    fun setOnClickListener(callback : (ModelContact) -> Unit){
        this.callback = callback
    }
}
