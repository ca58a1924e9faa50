/*
 * Dialog that lists drivers in a RecyclerView through ListDriverWorkDayAdapter. Tapping a driver
 * passes it to the callback set with setOnItemClickListener and then dismisses the dialog, while
 * the cancel card only dismisses.
 */
package br.com.selrotra.abmcontrol.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Window
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.model.ModelDriver
import br.com.selrotra.abmcontrol.ui.recyclerview.adapter.ListDriverWorkDayAdapter

class DialogSelectDriver(
    val activity: Activity,
    private val listaDrivers: List<ModelDriver>
) : Dialog(activity) {

    private var callback: ((driver: ModelDriver) -> Unit)? = null

    /**
     * Lazy, so the adapter is built on first use in onCreate, and setupRecyclerViewDriver and
     * setupItemSelected both use this one instance.
     */
    private val adapter by lazy {
        ListDriverWorkDayAdapter(activity, listaDrivers)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_select_driver)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setupRecyclerViewDriver()
        setupItemSelected()
        setupButtonCancel()
    }

    private fun setupRecyclerViewDriver() {
        findViewById<RecyclerView>(R.id.dialogSelectDriverRecyclerview).adapter = adapter
    }

    fun setOnItemClickListener(callback: (driver: ModelDriver) -> Unit): DialogSelectDriver =
        apply { this.callback = callback }

    private fun setupButtonCancel() {
        findViewById<CardView>(R.id.dialogSelectDriverCancel).setOnClickListener { dismiss() }
    }

    /**
     * The lambda reads callback at click time, so a callback set after show still takes effect;
     * with none set, a tap only dismisses.
     */
    private fun setupItemSelected() = adapter.setOnClickListener { driver ->
        callback?.invoke(driver)
        dismiss()
    }

}
