/*
 * Displays a read-only list of assistants in a borderless dialog. onCreate sets the layout, hands
 * the lazily created adapter to the RecyclerView and makes the close card dismiss the dialog. No
 * selection or result is passed back to the caller.
 */
package br.com.selrotra.abmcontrol.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Window
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.model.ModelAssistent
import br.com.selrotra.abmcontrol.ui.recyclerview.adapter.ListShowAssistentAdapter

class DialogShowAssistent(val activity: Activity, private val listAssistent: List<ModelAssistent>) :
    Dialog(activity) {


    /**
     * Created when setupRecyclerview first reads it, after the layout has been set.
     */
    private val adapter by lazy {
        ListShowAssistentAdapter(activity, listAssistent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_show_assistent)
        // The transparent window background leaves only the layout's own background visible,
        // without the default dialog frame.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setupRecyclerview()
        setupButtomCancel()
    }

    private fun setupButtomCancel() {
        findViewById<CardView>(R.id.fecharDialogAssistent).setOnClickListener {
            dismiss()
        }
    }

    private fun setupRecyclerview() {
        findViewById<RecyclerView>(R.id.dialog_assistent_recyclerview).adapter = adapter
    }

}
