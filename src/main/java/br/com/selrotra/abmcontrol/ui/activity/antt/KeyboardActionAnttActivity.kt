/*
 * Shows a three-column grid of trip actions for the trip currently in progress and turns a tapped
 * action into a stored pending request and a timeline entry. A tap reaches clickAction with an Int
 * code from the adapter. clickAction reads the trip from TripInProgressAnttStorage, adds an
 * end-trip or stop request to RequestPendingStorage, and appends a ModelActionANTT to that trip's
 * timeline. It then closes the screen. Ending the trip also deletes the stored trip in progress.
 */
package br.com.selrotra.abmcontrol.ui.activity.antt

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.extension.applicationQueueRequest
import br.com.selrotra.abmcontrol.factory.FactoryIconActionAntt
import br.com.selrotra.abmcontrol.model.ModelActionANTT
import br.com.selrotra.abmcontrol.network.request.RequestPostEndTripAntt
import br.com.selrotra.abmcontrol.network.request.RequestPostSendStopTripAntt
import br.com.selrotra.abmcontrol.storage.RequestPendingStorage
import br.com.selrotra.abmcontrol.storage.TimelineAnttStorage
import br.com.selrotra.abmcontrol.storage.TripInProgressAnttStorage
import br.com.selrotra.abmcontrol.ui.recyclerview.adapter.ListAnttActionAdapter
import br.com.selrotra.abmcontrol.ui.recyclerview.decoration.RecyclerGridSpacingItemDecoration
import br.com.selrotra.abmcontrol.utils.getCurrentTimestamp

class KeyboardActionAnttActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_keyboard_action_antt)

        setupListActions()
        setupToolbar()
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.keyboardActionAnttToolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.title = getString(R.string.viagemAndamento)
        // The vehicle of the stored trip becomes the subtitle; if no trip is stored, the safe call
        // yields null and no subtitle is set.
        supportActionBar?.subtitle = TripInProgressAnttStorage(this).getTripInProgress()?.vehicle
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupListActions() {
        val adapter = ListAnttActionAdapter(this, FactoryIconActionAntt.getListActionAntt(this))
        adapter.setOnClickListener { clickAction(it) }

        // The column count of 3 must match the span count passed to the spacing decoration, or the
        // spacing would be computed for a different grid.
        val layoutManager = GridLayoutManager(this, 3)
        val spanSpace = resources.getDimension(R.dimen.marginAnttAction)

        findViewById<RecyclerView>(R.id.keyboardActionAnttListView).apply {
            this.adapter = adapter
            this.layoutManager = layoutManager
            // The dimension resource is converted to pixels as a Float, and toInt() drops the
            // fraction before it reaches the decoration.
            addItemDecoration(RecyclerGridSpacingItemDecoration(3, spanSpace.toInt(), true))
        }

    }

    /**
     * Requires a trip in progress in storage, because the `!!` on tripInProgress throws otherwise.
     * Both branches only store the request in RequestPendingStorage and do not send it from here.
     * The timeline entry is keyed by the trip id with the same trailing true flag in both
     * branches.
     */
    private fun clickAction(action: Int) {
        val tripInProgressStorage = TripInProgressAnttStorage(this)
        val requestPendingStorage = RequestPendingStorage(this)
        val timelineAnttStorage = TimelineAnttStorage(this)

        val tripInProgress = tripInProgressStorage.getTripInProgress()

        // -1 is the action that ends the trip; any other value is a stop reason
        if (action == -1) {
            requestPendingStorage.addRequestList(
                RequestPostEndTripAntt(
                    tripInProgress!!.id,
                    getCurrentTimestamp()
                )
            )

            // The fourth argument is true and the last is null here, while the stop branch passes
            // false and the action code, which keeps end entries distinct from stop entries.
            val modelAction = ModelActionANTT(
                tripInProgress.idLog,
                getCurrentTimestamp(),
                false,
                true,
                null
            )
            timelineAnttStorage.addActionInTripTimeline(tripInProgress.id, modelAction, true)

            // The trip is deleted only after its id and idLog have been used for the request and
            // the timeline entry; the stop branch keeps it stored, so the trip stays in progress.
            tripInProgressStorage.deleteTripInProgress()

            finish()
        } else {
            // The tapped code is sent as the stop reason together with the trip id and the current
            // timestamp.
            requestPendingStorage.addRequestList(
                RequestPostSendStopTripAntt(
                    tripInProgress!!.id,
                    getCurrentTimestamp(),
                    action
                )
            )

            val modelAction = ModelActionANTT(
                tripInProgress.idLog,
                getCurrentTimestamp(),
                false,
                false,
                action
            )
            timelineAnttStorage.addActionInTripTimeline(tripInProgress.id, modelAction, true)

            finish()
        }
    }

    /**
     * The toolbar Up arrow just closes the screen; the method returns false for every item,
     * including home.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return false
    }

    override fun onPause() {
        super.onPause()

        // Cancels requests in the shared queue whenever the screen leaves the foreground; nothing
        // happens if the queue is null.
        applicationQueueRequest?.cancelRequests()
    }
}
