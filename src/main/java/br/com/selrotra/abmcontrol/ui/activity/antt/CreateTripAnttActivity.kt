/*
 * Collects a new ANTT trip from a form and submits it through the shared application request
 * queue. onCreate wires every widget. The vehicle picker and the two start buttons enqueue
 * requests, and the single response listener registered in setupQueueRequest routes each result by
 * RequestType, either to the vehicle dialog or to the save-and-finish step. Form state lives in
 * four fields that the radio groups, date picker and dialog update, and mountRequestAddTripAntt
 * reads them when validating. Pending requests are cancelled in onPause.
 */
package br.com.selrotra.abmcontrol.ui.activity.antt

import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.constant.AlertType
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.extension.applicationQueueRequest
import br.com.selrotra.abmcontrol.extension.formateTimestampForDateHour
import br.com.selrotra.abmcontrol.model.ModelANTT
import br.com.selrotra.abmcontrol.model.ModelVehicles
import br.com.selrotra.abmcontrol.network.request.RequestGetVehiclesAntt
import br.com.selrotra.abmcontrol.network.request.RequestPostStartTripAntt
import br.com.selrotra.abmcontrol.storage.TimelineAnttStorage
import br.com.selrotra.abmcontrol.storage.TripInProgressAnttStorage
import br.com.selrotra.abmcontrol.ui.alert.AlertManager
import br.com.selrotra.abmcontrol.ui.dialog.DialogSelectVehicle
import br.com.selrotra.abmcontrol.utils.MyDatePicker
import br.com.selrotra.abmcontrol.utils.getCurrentTimestamp
import kotlinx.android.synthetic.main.activity_create_trip_antt.*
import java.util.TimeZone

class CreateTripAnttActivity : AppCompatActivity() {

    // 7 = regular, 8 = chartered
    private var tripType: Int = 7
    // 1 = gone, 0 = back
    private var lineDirection: Int = 1
    /**
     * Null until the date picker returns. It is required only for regular trips (tripType 7) and
     * is sent as it stands, possibly null, for chartered ones.
     */
    private var timestampDateHourSelected: Long? = null
    /**
     * Set only from the vehicle dialog; its ras_vei_id is what validation checks and what is sent
     * as idVehicle.
     */
    private var vehicleSelected: ModelVehicles? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_trip_antt)

        // Registers the response listener before any click handler can enqueue a request, so
        // vehicle and start-trip results have a handler.
        setupQueueRequest()
        setupToolbar()
        setupSelectVehicles()
        setupTripType()
        setupCalendar()
        setupLineDirection()
        setupButtonStartTrip()
        setupButtonStartTripTranshipment()

        Log.e("HUSS", TripInProgressAnttStorage(this).getTripInProgress().toString())
    }

    private fun setupButtonStartTrip() {
        createTripButtonStartTrip.setOnClickListener {
            // The argument becomes registerTypeTrip in the request; this button passes 1 and the
            // transhipment button passes 3.
            mountRequestAddTripAntt(1)
        }
    }

    private fun setupButtonStartTripTranshipment() {
        createTripButtonStartTranshipment.setOnClickListener {
            mountRequestAddTripAntt(3)
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(createTripToolbar)
        title = getString(R.string.iniciarViagem)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupSelectVehicles() {
        createTripLayoutSelectCar.setOnClickListener {
            // The vehicle list arrives later in the ANTT_VEHICLES branch of setupQueueRequest,
            // which opens the selection dialog.
            applicationQueueRequest?.showLoading(this)
            applicationQueueRequest?.addRequestQueue(RequestGetVehiclesAntt())
        }
    }

    private fun setupTripType() {
        createTripGroupTripType.setOnCheckedChangeListener { group, _ ->
            clearColorindicatorForm()
            // A checked id matching neither button leaves tripType and the form unchanged.
            when (group.checkedRadioButtonId) {
                R.id.createTripChartered -> selectTypeTripChartered()
                R.id.createTripRegular -> selectTypeTripRegular()
            }
        }
    }

    private fun setupLineDirection() {
        createTripGroupLineDirection.setOnCheckedChangeListener { group, _ ->
            when (group.checkedRadioButtonId) {
                R.id.createTripLineDirectionBack -> this.lineDirection = 0
                R.id.createTripLineDirectionGone -> this.lineDirection = 1
            }
        }
    }

    private fun setupCalendar() {
        createTripLayoutSelectDate.setOnClickListener {
            // The callback receives a timestamp, which is stored for the request and shown
            // formatted in the form.
            MyDatePicker(this) {
                timestampDateHourSelected = it
                createTripDateSelected.text = it.formateTimestampForDateHour()
            }
        }
    }

    private fun selectTypeTripRegular() {
        this.tripType = 7
        createTripLayoutSelectDate.visibility = View.VISIBLE

        createTripLabelIdentifyLine.text = getString(R.string.identificacaoLinha)
        createTripEditIdentifyLine.hint = getString(R.string.codigoLinha)
        // Clears the text because the same field holds a numeric line code here and a free-text
        // licence number for chartered trips.
        createTripEditIdentifyLine.text = null
        createTripEditIdentifyLine.inputType = InputType.TYPE_CLASS_NUMBER
    }

    private fun selectTypeTripChartered() {
        this.tripType = 8
        // The date row is hidden for chartered trips. A date picked earlier stays in
        // timestampDateHourSelected and is still sent.
        createTripLayoutSelectDate.visibility = View.GONE

        createTripLabelIdentifyLine.text = getString(R.string.numeroDaLicenca)
        createTripEditIdentifyLine.text = null
        createTripEditIdentifyLine.hint = getString(R.string.hintNumeroDaLicenca)
        createTripEditIdentifyLine.inputType = InputType.TYPE_CLASS_TEXT
    }

    private fun mountRequestAddTripAntt(typeRegisterTrip: Int) {
        // Resets every underline first so that only fields failing this attempt are marked red.
        clearColorindicatorForm()

        // Every field is checked and each failure is marked before the alert, rather than stopping
        // at the first error.
        var itemsError = false
        val timestamp: Long = getCurrentTimestamp()
        val timeZone: String = TimeZone.getDefault().id
        val identifyingLine = createTripEditIdentifyLine.text.toString()
        // Both variables read the same text field; the value is sent as both authorizationTrip and
        // identifyLine.
        val identifyingLineTypeRegular = createTripEditIdentifyLine.text.toString()
        val carIdSelected = vehicleSelected?.ras_vei_id

        if (carIdSelected == null) {
            createTripDividerVehicle.setBackgroundResource(R.color.errorForm)
            itemsError = true
        }

        // Example: a regular trip with a vehicle and a line code but no date trips only this
        // check, so the date underline turns red and the alert appears with no request sent.
        if (tripType == 7 && timestampDateHourSelected == null) {
            createTripDividerDateHourStartTrip.setBackgroundResource(R.color.errorForm)
            itemsError = true
        }

        if (tripType == 7 && identifyingLineTypeRegular.isBlank()) {
            createTripDividerIdentifyLine.setBackgroundResource(R.color.errorForm)
            itemsError = true
        }

        if (this.tripType == 8 && identifyingLine.isBlank()) {
            createTripDividerIdentifyLine.setBackgroundResource(R.color.errorForm)
            itemsError = true
        }

        if (itemsError) {
            AlertManager(this).showAlert(
                    AlertType.ERROR,
                    getString(R.string.titleFormularioCamposObrigatorio),
                    getString(R.string.mensagemPreenchaFormulario))
            return
        }

        // Reached only when carIdSelected is non-null, which the !! on idVehicle below relies on.
        applicationQueueRequest?.showLoading(this)
        applicationQueueRequest?.addRequestQueue(
                RequestPostStartTripAntt(
                        idLog = tripType,
                        registerTypeTrip = typeRegisterTrip,
                        lineDirection = lineDirection,
                        timestampGenerate = timestamp,
                        idVehicle = carIdSelected!!.toInt(),
                        timezone = timeZone,
                        authorizationTrip = identifyingLine,
                        timestampTripInit = timestampDateHourSelected,
                        identifyLine = identifyingLineTypeRegular))
    }

    private fun clearColorindicatorForm() {
        createTripDividerVehicle.setBackgroundResource(R.color.underlineForm)
        createTripDividerDateHourStartTrip.setBackgroundResource(R.color.underlineForm)
        createTripDividerIdentifyLine.setBackgroundResource(R.color.underlineForm)
    }

    private fun posResultVehicles(listVehicle: List<ModelVehicles>) {
        // Wrapping in runOnUiThread makes the dialog creation run on the main thread whatever
        // thread delivers the response.
        runOnUiThread {
            DialogSelectVehicle(this, listVehicle)
                    .setOnItemClickListener {
                        // A null selection is ignored, keeping any previously chosen vehicle.
                        it?.let {
                            this.vehicleSelected = it
                            createTripVehicleSelected.text = "${it.ras_vei_veiculo} - ${it.ras_vei_placa}"
                        }
                    }
                    .show()
        }
    }

    private fun onPostRequestStartTrip(tripStarted: ModelANTT) {
        // The trip returned by the server is stored as the one in progress and appended to the
        // timeline before the screen closes.
        TripInProgressAnttStorage(this).saveNewTripInProgress(tripStarted)
        TimelineAnttStorage(this).addItemTimeline(tripStarted)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return false
    }

    private fun setupQueueRequest() {
        applicationQueueRequest?.setOnResponseListener { response, requestType ->
            if (response.status) {
                when (requestType) {
                    RequestType.ANTT_VEHICLES -> {
                        val listVehicle = RequestGetVehiclesAntt.responseRequest(response.data)
                        posResultVehicles(listVehicle)
                    }

                    RequestType.ANTT_START_TRIP -> {
                        val tripStarted = RequestPostStartTripAntt.responseRequest(response.data)
                        onPostRequestStartTrip(tripStarted)
                    }
                    else -> {}
                }
            } else {
                AlertManager(this@CreateTripAnttActivity).showAlert(
                        AlertType.ERROR,
                        null,
                        response.msg
                                ?: resources.getString(R.string.algoErradoAconteceu))
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Any vehicle or start-trip request still queued when the activity pauses is cancelled.
        applicationQueueRequest?.cancelRequests()
    }
}
