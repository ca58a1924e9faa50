/*
 * Lists chat conversations in a RecyclerView, each with a photo or default icon, a name, a
 * last-message preview and a formatted time. Taps are reported through two callbacks, one for the
 * row and one for the image. Both are lateinit, and both must be set before the first
 * onCreateViewHolder call. filterItems rebuilds conversationsFiltred from chats and redraws the
 * whole list. Positions passed to onBindViewHolder index into that filtered list.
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
import br.com.selrotra.abmcontrol.extension.formatTimestampForState
import br.com.selrotra.abmcontrol.model.ModelChatMain

import com.squareup.picasso.Picasso

class ListChatAdapter(
    private var chats: List<ModelChatMain>,
    private val context: Context
) : RecyclerView.Adapter<ListChatAdapter.ViewHolder>() {

    /**
     * Starts as the full list, so with no filter applied every chat is shown.
     */
    private var conversationsFiltred: List<ModelChatMain> = chats

    private lateinit var callback: (ModelChatMain) -> Unit
    private lateinit var callbackImageClicked: (ModelChatMain) -> Unit

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_chat_main, parent, false)
        // Each holder captures both callbacks as they are at creation; later setter calls do not
        // reach holders that already exist.
        return ViewHolder(view, context, callback, callbackImageClicked)
    }

    override fun getItemCount(): Int {
        return conversationsFiltred.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = conversationsFiltred[position]
        holder.bindView(model)
    }

    fun filterItems(text: String?) {
        // Null or empty text restores the full list. While filtering, a chat with a null name
        // throws NullPointerException, although binding itself tolerates a null name.
        conversationsFiltred = if (text?.isNotEmpty() == true) {
            // The match ignores case, so the text "an" keeps chats named "Ana" and "JOANA".
            chats.filter { conversation ->
                conversation.nome!!.contains(
                    text, true
                )
            }.toMutableList()
        } else {
            chats
        }
        notifyDataSetChanged()
    }

    fun setOnClickListener(callback: (modelChatMain: ModelChatMain) -> Unit) {
        this.callback = callback
    }

    fun setOnImageClickListener(callback: (modelChatMain: ModelChatMain) -> Unit) {
        this.callbackImageClicked = callback
    }

    class ViewHolder(
        itemView: View,
        val context: Context,
        val callback: (ModelChatMain) -> Unit,
        val callbackImage: (ModelChatMain) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        val image: ImageView = itemView.findViewById(R.id.itemChatMainImage)
        val name: TextView = itemView.findViewById(R.id.itemChatMainName)
        val lastMessage: TextView = itemView.findViewById(R.id.itemChatMainLastMessage)
        val hourLastMessage: TextView = itemView.findViewById(R.id.itemChatMainHourLastMessage)
        val icPhoto: ImageView = itemView.findViewById(R.id.itemChatEhFoto)
        fun bindView(modelChat: ModelChatMain) {
            // A tap on the image goes to the image's own listener rather than to the row's, so the
            // two callbacks do not both fire.
            itemView.setOnClickListener {
                callback(modelChat)
            }
            image.setOnClickListener {
                callbackImage(modelChat)
            }

            // Type 1 shows the photo icon and the fixed foto string instead of the message text.
            // Any other value shows ultimaMensagem as it is.
            if (modelChat.tipoUltimaMensagem == 1) {
                icPhoto.visibility = View.VISIBLE
                lastMessage.text = context.getString(R.string.foto)
            } else {
                icPhoto.visibility = View.GONE
                lastMessage.text = modelChat.ultimaMensagem
            }

            name.text = modelChat.nome ?: ""
            // A null time shows as empty text; otherwise formatTimestampForState builds the string
            // using the context.
            hourLastMessage.text = modelChat.horaUltimaMensagem?.formatTimestampForState(context) ?: ""


            // A non-null imagem is loaded through Picasso. Without one, tipo 0 gets the default
            // contact icon and any other tipo gets the default group icon.
            if (modelChat.imagem != null)
                Picasso.get().load(modelChat.imagem).into(image)
            else {
                if (modelChat.tipo == 0)
                    image.setImageResource(R.drawable.ic_contact_default_grey)
                else image.setImageResource(R.drawable.ic_group_default_grey)
            }
        }
    }
}
