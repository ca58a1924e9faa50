/*
 * Shows a searchable list of work-day vehicles and returns the one the user picks to the calling
 * screen as an activity result. onCreate registers a response listener on the application request
 * queue, queues the vehicle request, then builds the list under a skeleton placeholder. A
 * successful WORK_DAY_VEHICLES response refills the vehicles list and swaps the skeleton for the
 * real rows. A failed response shows an error and closes the screen three seconds later. Pausing
 * cancels pending requests, and resuming queues them again only while the skeleton is still shown.
 */
package br.com.selrotra.abmcontrol.ui.activity.workday

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.SearchView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.constant.AlertType
import br.com.selrotra.abmcontrol.constant.Parameters
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.extension.applicationQueueRequest
import br.com.selrotra.abmcontrol.extension.setup
import br.com.selrotra.abmcontrol.model.ModelVehicles
import br.com.selrotra.abmcontrol.network.request.RequestGetVehiclesWorkDay
import br.com.selrotra.abmcontrol.ui.alert.AlertManager
import br.com.selrotra.abmcontrol.ui.component.EmptyList
import br.com.selrotra.abmcontrol.ui.recyclerview.adapter.ListVehicleWorkDayAdapter
import com.faltenreich.skeletonlayout.Skeleton
import com.faltenreich.skeletonlayout.applySkeleton

class SelectVehicleWorkDay : AppCompatActivity() {

    internal val alertManager by lazy { AlertManager(this) }

    private lateinit var adapter: ListVehicleWorkDayAdapter
    private val listViewVehicle by lazy { findViewById<RecyclerView>(R.id.selectVehicleRecyclerview) }
    /**
     * Handed to the adapter at creation; setListVehicles replaces its contents in place instead of
     * assigning a new list.
     */
    private val vehicles = mutableListOf<ModelVehicles>()
    private lateinit var skeleton: Skeleton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_vehicle_work_day)

        // The listener is registered before the request is queued so that request's response has a
        // handler.
        setupQueueRequest()
        setupToolbar()
        setupRequestVehicle()
        setupListVehicle()
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.selectVehicleToolbar))
        title = getString(R.string.veiculo)

        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupListVehicle() {
        adapter = ListVehicleWorkDayAdapter(this, vehicles)
        listViewVehicle.adapter = adapter

        // Covers the list with 15 placeholder rows of item_vehicle until data arrives; onResume
        // reads isSkeleton() to tell whether the list has loaded yet.
        skeleton = listViewVehicle.applySkeleton(R.layout.item_vehicle, 15)
        skeleton.setup(this)
        skeleton.showSkeleton()

        adapter.setOnClickListener { vehicle ->
            selectVehicle(vehicle)
        }
    }

    /**
     * Puts the vehicle under the VEHICLE key with RESULT_OK, so the screen that started this one
     * can read it; finish hands control back there.
     */
    private fun selectVehicle(vehicle: ModelVehicles) {
        val intent = Intent()
        intent.putExtra(Parameters.VEHICLE.toString(), vehicle)
        setResult(Activity.RESULT_OK, intent)
        finish()

    }

    private fun setupRequestVehicle() {
        applicationQueueRequest?.addRequestQueue(RequestGetVehiclesWorkDay())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if(item.itemId == android.R.id.home) {
            finish()
        }

        // Returns false even after finishing on home, so the item is still passed on to other
        // handlers.
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.let {
            menuInflater.inflate(R.menu.menu_search, menu)
            searchVehicles(menu)
        }

        return true
    }

    private fun searchVehicles(menu: Menu) {
        val searchView = menu.findItem(R.id.menuSearch)
                .actionView
                as SearchView

        // Filtering runs on every text change; submit adds nothing, and returning false keeps the
        // SearchView's default behaviour.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                newText?.let { search ->
                    adapter.filterItens(search)
                }
                return false
            }

        })
    }

    /**
     * All view and list changes are posted to the UI thread, because this is reached from the
     * request queue's response callback.
     */
    internal fun setListVehicles(listaVehicle: List<ModelVehicles>?) {
        runOnUiThread {

            // A null or empty result shows EmptyList and leaves the previous vehicles untouched;
            // in both branches the skeleton is then hidden, so placeholders never linger.
            if(listaVehicle.isNullOrEmpty()) {
                findViewById<EmptyList>(R.id.selectVehicleEmpty).visibility = View.VISIBLE
            } else {
                findViewById<EmptyList>(R.id.selectVehicleEmpty).visibility = View.GONE
                vehicles.clear()
                vehicles.addAll(listaVehicle)
                adapter.notifyDataSetChanged()
            }

            skeleton.showOriginal()
        }
    }

    private fun setupQueueRequest() {
        applicationQueueRequest?.let { queueRequest ->
            queueRequest.setOnResponseListener { response, requestType ->
                if (response.status) {
                    when (requestType) {
                        // Only the vehicle request is handled; successful responses of any other
                        // request type are ignored.
                        RequestType.WORK_DAY_VEHICLES ->
                            setListVehicles(RequestGetVehiclesWorkDay.responseRequest(response.data))
                        else -> {
                            //NOP
                        }
                    }
                } else {
                    // Falls back to the generic error string when the response carries no message.
                    alertManager.showAlert(
                            AlertType.ERROR,
                            null,
                            message = response.msg ?: resources.getString(R.string.algoErradoAconteceu)
                    )

                    runOnUiThread {
                        // Handler() with no argument binds to the current thread's looper, which
                        // is why it is created inside runOnUiThread; finish runs 3000 ms after the
                        // alert.
                        Handler()
                                .postDelayed({
                                    finish()
                                }, 3000)
                    }
                }
            }
        }
    }

    private var isPaused = false

    override fun onPause() {
        super.onPause()
        // Requests still pending are cancelled once the screen leaves the foreground; onResume
        // queues the vehicle request again while the list has not come.
        isPaused = true
        applicationQueueRequest?.cancelRequests()
    }

    override fun onResume() {
        super.onResume()
        // On the first onResume after onCreate, isPaused is still false, so no second request is
        // queued; after a pause, the listener is registered again before the request is re-queued.
        if (isPaused && skeleton.isSkeleton()) {
            setupQueueRequest()
            setupRequestVehicle()
        }
        isPaused = false
    }

}
