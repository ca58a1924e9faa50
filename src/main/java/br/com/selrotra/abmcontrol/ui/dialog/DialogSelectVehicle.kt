/*
 * Shows a list of vehicles in a dialog and reports the user's choice through one callback.
 * onCreate installs the layout, then gives the lazily built adapter to the RecyclerView and wires
 * the cancel button and the adapter's click handler. The callback is read only when a click
 * happens, so setOnItemClickListener may be called before or after show(). A vehicle whose
 * ras_mot_nome is set cannot be chosen: the dialog stays open and shows an alert instead.
 */
package br.com.selrotra.abmcontrol.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.model.ModelVehicles
import br.com.selrotra.abmcontrol.ui.recyclerview.adapter.ListVehicleAdapter

class DialogSelectVehicle(
    val activity: Activity,
    private val listVehicles: List<ModelVehicles>
) :
    Dialog(activity) {

    /**
     * Null until setOnItemClickListener is called; until then, clicks still close the dialog but
     * notify no one.
     */
    private var callback: ((ModelVehicles?) -> Unit)? = null
    /**
     * Built on first use; setupRecyclerViewVehicles and setupItemSelected share this one instance.
     */
    private val adapter by lazy { ListVehicleAdapter(activity, listVehicles) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_select_vehicle)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setupRecyclerViewVehicles()
        setupButtonCancel()
        setupItemSelected()
    }

    private fun setupRecyclerViewVehicles() {
        findViewById<RecyclerView>(R.id.dialogSelectVehicleRecyclerView).adapter = adapter
    }

    /**
     * Returns the dialog so the call can be chained before show().
     */
    fun setOnItemClickListener(callback: (ModelVehicles?) -> Unit): DialogSelectVehicle {
        this.callback = callback
        return this
    }

    private fun setupItemSelected() {
        adapter.apply {
            setOnClickListener { vehicleSelected ->
                if (vehicleSelected.ras_mot_nome == null) {
                    callback?.invoke(vehicleSelected)
                    dismiss()
                    return@setOnClickListener
                }
                findViewById<TextView>(R.id.dialogSelectVehicleMessageAlert).visibility =
                    View.VISIBLE
                // Each "$1" in the resource string is replaced with ras_mot_nome; a string without
                // "$1" is shown unchanged.
                findViewById<TextView>(R.id.dialogSelectVehicleMessageAlert).text =
                    activity.getString(R.string.mensagemVeiculoUsadoPor)
                        .replace("$1", vehicleSelected.ras_mot_nome)
            }
        }
    }

    private fun setupButtonCancel() {
        findViewById<CardView>(R.id.dialogSelectVehicleButtonCancel).setOnClickListener {
            // Cancel reports null, so the caller can tell a cancel from a selection.
            callback?.invoke(null)
            dismiss()
        }
    }
}
