/*
 * Shows chat messages in a RecyclerView, one item_chat row per message. At construction the
 * adapter reads the logged-in user's id from UserStorage once. It converts that id to Int and
 * passes it, with the context and the click callback, to each ViewHolder it creates. On each bind
 * the holder fills the text and hour, and picks text, image or loading indicator from the message
 * type. It also aligns and colours the bubble by whether the message origin equals the user id,
 * and shows the sender description only when typeConversation is 1.
 */
package br.com.selrotra.abmcontrol.ui.recyclerview.adapter

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.extension.formateTimestampForHour
import br.com.selrotra.abmcontrol.model.ModelMessageChat
import br.com.selrotra.abmcontrol.storage.UserStorage

import com.squareup.picasso.Picasso

class ListChatMessagesAdapter(messages: List<ModelMessageChat>,
                              private val context: Context
): RecyclerView.Adapter<ListChatMessagesAdapter.ViewHolder>() {
    private var messages: List<ModelMessageChat> = messages
    private val idUser: String
    /**
     * lateinit with no default: onCreateViewHolder reads it, so creating a holder before
     * setOnClickListener has been called throws UninitializedPropertyAccessException.
     */
    private lateinit var callback: (ModelMessageChat) -> Unit

    /**
     * Read only when a row is bound; assigning it does not notify the adapter, so rows already on
     * screen keep their old description state until they are rebound.
     */
    var typeConversation: Int = 0

    init {
        // The !! makes construction fail with a NullPointerException when UserStorage holds no
        // user.
        idUser = UserStorage(context).getUser()!!.id
    }

    class ViewHolder(itemView: View, val idUser: Int,
                     val context: Context,
                     val callback: (ModelMessageChat) -> Unit): RecyclerView.ViewHolder(itemView) {
        val messageText = itemView.findViewById<TextView>(R.id.itemChatMessage)
        val layoutMessage = itemView.findViewById<ConstraintLayout>(R.id.itemChatLayoutMessage)
        val hourMessage = itemView.findViewById<TextView>(R.id.itemChatHour)
        val imageMessage = itemView.findViewById<ImageView>(R.id.itemChatImage)
        val loadingPhoto = itemView.findViewById<ProgressBar>(R.id.itemChatLoadingPhoto)
        val descriptionOrigem = itemView.findViewById<TextView>(R.id.itemChatOrigemDescription)

        fun bindView(modelMessage: ModelMessageChat, typeConversation: Int ) {
            itemView.setOnClickListener {
                callback.invoke(modelMessage)
            }

            // Holders are recycled, so text, visibility and colours are reassigned on every bind;
            // otherwise state from the previous message shown in this row would remain.
            messageText.text = modelMessage.texto
            hourMessage.text = modelMessage.data?.formateTimestampForHour()

            // Type 1 with an image loads it through Picasso and hides the text. Type 1 with image
            // still null shows the progress bar instead of the image. Any other type shows only
            // the text, e.g. tipo 0 hides both the image and the progress bar.
            if(modelMessage.tipo == 1 && modelMessage.image != null) {
                messageText.visibility = View.GONE
                imageMessage.visibility = View.VISIBLE
                Picasso.get().load(modelMessage.image).into(imageMessage)
                loadingPhoto.visibility = View.GONE
            } else if(modelMessage.tipo == 1 && modelMessage.image == null) {
                loadingPhoto.visibility = View.VISIBLE
                imageMessage.visibility = View.GONE
            } else if(modelMessage.tipo == 1 && modelMessage.image != null) {
                loadingPhoto.visibility = View.GONE
                imageMessage.visibility = View.VISIBLE
            } else {
                messageText.visibility = View.VISIBLE
                imageMessage.visibility = View.GONE
                loadingPhoto.visibility = View.GONE
            }

            // The cast requires the bubble's parent in item_chat to be a LinearLayout; the gravity
            // set below then decides which side the bubble sits on.
            val layoutParams = layoutMessage.layoutParams as LinearLayout.LayoutParams

            // Messages from the stored user go to END with the own-message backgrounds and light
            // text; every other origin goes to START with the other-message style and
            // hint-coloured hour.
            if(modelMessage.origem == idUser) {
                layoutParams.gravity = Gravity.END
                layoutMessage.layoutParams = layoutParams
                layoutMessage.setBackgroundResource(R.drawable.background_chat_my_message)
                messageText.setTextColor(
                    context.getResources().getColor(R.color.colorTextLight))
                hourMessage.setTextColor(
                    context.getResources().getColor(R.color.colorTextLight))

                hourMessage.setBackgroundResource(R.drawable.background_my_hour_message)
            } else {
                layoutParams.gravity = Gravity.START
                layoutMessage.layoutParams = layoutParams
                layoutMessage.setBackgroundResource(R.drawable.background_chat_other_message)
                messageText.setTextColor(
                    context.getResources().getColor(R.color.colorText))
                hourMessage.setTextColor(
                    context.getResources().getColor(R.color.colorHint))

                hourMessage.setBackgroundResource(R.drawable.background_other_hour_message)
            }

            if(modelMessage.descricaoOrigem != null && typeConversation == 1) {
                descriptionOrigem.text = modelMessage.descricaoOrigem
                descriptionOrigem.visibility = View.VISIBLE
            } else {
                // The text is cleared as well as hidden, so a recycled row cannot keep an earlier
                // sender's description.
                descriptionOrigem.text = ""
                descriptionOrigem.visibility = View.GONE
            }
        }
    }

    fun setOnClickListener(callback: (ModelMessageChat) -> Unit) {
        this.callback = callback
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_chat, parent, false)

        // toInt throws NumberFormatException if the stored id is not a decimal integer string. The
        // callback is captured here, so a later setOnClickListener call does not reach holders
        // that already exist.
        return ViewHolder(view, idUser.toInt(), context, callback)
    }

    override fun getItemCount(): Int = messages.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Passes the adapter's current typeConversation, so a change takes effect the next time a
        // row is bound.
        holder.bindView(messages.get(position), typeConversation)
    }

}
