/*
 * Lists the contacts picked for a group as photo-and-name rows, and a tap returns the contact
 * through the callback. setOnClickListener stores the callback, onCreateViewHolder copies it into
 * each new holder, and bindView wires it to the row's current contact. The callback must be set
 * before holders are created, since the lateinit field throws if read unset.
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

class ListContactSelectedGroupAdapter(
    private val context: Context,
    private val contacts: List<ModelContact>
) : RecyclerView.Adapter<ListContactSelectedGroupAdapter.ViewHolder>() {
    /**
     * Read only in onCreateViewHolder, so existing holders keep the callback they were built with.
     */
    private lateinit var callback: (ModelContact) -> Unit

    class ViewHolder(itemView: View, val callback: (ModelContact) -> Unit) : RecyclerView.ViewHolder(itemView){
        private val imageContact = itemView.findViewById<ImageView>(R.id.itemContactSelectedGroupImage)
        private val nameContact = itemView.findViewById<TextView>(R.id.itemContactSelectedGroupName)
        private val layoutImage = itemView.findViewById<CardView>(R.id.itemContactSelectedGroupViewImage)

        fun bindView(contact: ModelContact){
            // Set on each bind so the tap always reports the contact currently shown in this
            // recycled row.
            itemView.setOnClickListener {
                callback.invoke(contact)
            }
            // A contact with a photo is loaded by Picasso. Without one, the default icon and a
            // white card are set directly.
            if(contact.foto != null){
                Picasso.get()
                    .load(contact.foto)
                    .into(imageContact)
            } else {
                imageContact.setImageResource(R.drawable.ic_contact_default_grey)
                layoutImage.setCardBackgroundColor(Color.parseColor("#FFFFFFFF"))
            }

            nameContact.text = contact.nome

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_contact_selected_group, parent, false)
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
