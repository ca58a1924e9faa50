/*
 * Runs the screen for a workday trip in progress. The user taps actions in a list; each tap is
 * checked, then queued as a pending request, added to the trip's actions, saved as the current
 * action and written to the timeline. Five storage objects hold the shared state. The current
 * action id in tripWorkDayStorage decides what may be tapped next and whether the driver may
 * change. Alongside this, onResume starts fused location updates (or asks for permission), the
 * callback keeps latitude and longitude current for the requests, and onPause removes it.
 */
package br.com.selrotra.abmcontrol.ui.activity.workday

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView
import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.factory.FactoryIconActionWorkDay
import br.com.selrotra.abmcontrol.model.ModelActionWorkDay
import br.com.selrotra.abmcontrol.model.ModelActionWorkDayKeyboard
import br.com.selrotra.abmcontrol.model.ModelAssistent
import br.com.selrotra.abmcontrol.model.ModelDriver
import br.com.selrotra.abmcontrol.model.ModelWorkDay
import br.com.selrotra.abmcontrol.network.request.RequestPostEndTripWorkDay
import br.com.selrotra.abmcontrol.network.request.RequestPostStopTripWorkDay
import br.com.selrotra.abmcontrol.permission.PermissionService
import br.com.selrotra.abmcontrol.storage.DriverWorkDayStorage
import br.com.selrotra.abmcontrol.storage.RequestPendingStorage
import br.com.selrotra.abmcontrol.storage.TimelineWorkDayStorage
import br.com.selrotra.abmcontrol.storage.TripInProgressWorkDayStorage
import br.com.selrotra.abmcontrol.storage.TripWorkDayStorage
import br.com.selrotra.abmcontrol.ui.activity.home.HomeActivity
import br.com.selrotra.abmcontrol.ui.dialog.DialogCustom
import br.com.selrotra.abmcontrol.ui.dialog.DialogSelectDriver
import br.com.selrotra.abmcontrol.ui.dialog.DialogShowAssistent
import br.com.selrotra.abmcontrol.ui.dialog.DialogStopMotive
import br.com.selrotra.abmcontrol.ui.recyclerview.adapter.ListWorkDayActionAdapter
import br.com.selrotra.abmcontrol.ui.recyclerview.adapter.ListWorkDayTimelineActionAdapter
import br.com.selrotra.abmcontrol.utils.getCurrentTimestamp
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest

class KeyboardActionWorkDayActivity : AppCompatActivity() {

    /**
     * These storage objects are built when the activity object is constructed, and every method
     * below reads or writes through them rather than keeping its own copy.
     */
    val tripInProgressWorkDay = TripInProgressWorkDayStorage(this)
    val tripWorkDayStorage = TripWorkDayStorage(this)
    val driverStorage = DriverWorkDayStorage(this)
    val requestPendingStorage = RequestPendingStorage(this)
    val timelineWorkdayStorage = TimelineWorkDayStorage(this)

    /**
     * Latitude and longitude of the latest fix, as text. They stay null until lastLocation or the
     * update callback delivers one, and each request built before then carries null coordinates.
     */
    var latitude: String? = null
    var longitude: String? = null
    /**
     * The reason text passed to each stop request; sendStopMotive fills it from the dialog and the
     * other senders overwrite it before use.
     */
    var motivo: String? = null

    /**
     * Driver id picked in the select-driver dialog, read by changeDriver; it stays set after the
     * change is saved.
     */
    private var driverSelectedKeyboard: Int? = null

    private lateinit var myAdapter : ListWorkDayActionAdapter
    private lateinit var timelineAdapter : ListWorkDayTimelineActionAdapter

    private lateinit var locationCallback : LocationCallback
    private lateinit var mFusedLocationClient : FusedLocationProviderClient

    /**
     * The most recently built action, overwritten by every send path before it is stored and added
     * to the timeline.
     */
    lateinit var modelAction : ModelActionWorkDay



    companion object {
        /**
         * Must match the check in onActivityResult, where a cancelled settings resolution closes
         * the screen.
         */
        private const val REQUEST_CHECK_SETTINGS: Int = 6969
        /**
         * Passed to the Play services error dialog; onActivityResult does not check this code.
         */
        private const val REQUEST_AVIABILITY = 90
        const val idDirecao = 14
        private const val idTrocaMotorista = 19
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_keyboard_action_work_day)
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        setupToolbar()
        setupListAction()
        setupChangeDriver()
        setupShowAssistent()
    }


    /**
     * Picks one of three layouts by helper count. With none, the card is hidden. With one, the
     * name is shown, the expand icon is hidden and no click is set. With two or more, the first
     * name is shown and a click opens the full list.
     */
    private fun setupShowAssistent() {
        val modelWorkDayTripInProgress = tripInProgressWorkDay.getWorkDayTripInProgress()
        val assistent = modelWorkDayTripInProgress?.ajudantes

        if(assistent.isNullOrEmpty()) {
            findViewById<CardView>(R.id.layoutAssistentSelected_keyboard).visibility = View.GONE
            findViewById<TextView>(R.id.label_ajudantes_keyboard).text = getString(R.string.jornadaSemAjudantes)
        }else if (assistent.size == 1) {
            findViewById<TextView>(R.id.label_ajudantes_keyboard).text = getString(R.string.ajudanteJornada)
            findViewById<TextView>(R.id.label_ajudantes_description_keyboard).text = assistent.first().nome
            findViewById<ImageView>(R.id.imgAssistentMore).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.label_ajudantes_keyboard).text = getString(R.string.cliqueParaVisializarAjudantes)
            findViewById<TextView>(R.id.label_ajudantes_description_keyboard).text = assistent.first().nome
            findViewById<CardView>(R.id.layoutAssistentSelected_keyboard).setOnClickListener {
                showAssistent(assistent)
            }
        }
    }

    /**
     * The label and icon change only for two-driver trips. The click listener is set in both cases
     * but re-reads doisMotoristas at click time, so on a single-driver trip a click does nothing.
     */
    private fun setupChangeDriver() {
        val modelWorkDayTripInProgress = tripInProgressWorkDay.getWorkDayTripInProgress()
        if (modelWorkDayTripInProgress?.doisMotoristas!!) {
            findViewById<ImageView>(R.id.driverMore).visibility = View.VISIBLE
            findViewById<TextView>(R.id.keyboardDriverLabel).text = getString(R.string.trocarMotorista)
        } else {
            findViewById<CardView>(R.id.layoutDriverSelected).isClickable = false
        }
        findViewById<CardView>(R.id.layoutDriverSelected).setOnClickListener {
            if (tripInProgressWorkDay.getWorkDayTripInProgress()?.doisMotoristas!!) {
                // A driver change is allowed only while the stored current action is direction
                // (14) or a previous driver change (19); any other current action gets the warning
                // dialog.
                if (tripWorkDayStorage.getWorkDayStorage() == idDirecao || tripWorkDayStorage.getWorkDayStorage() == idTrocaMotorista) {
                    val modelWorkDay = TripInProgressWorkDayStorage(this).getWorkDayTripInProgress()!!
                    // Same spacing rule as in callback: with the last action stamped 1000, a click
                    // while the clock reads 1010 or less shows the alert.
                    if (modelWorkDay.acoes.last().timestamp + 10 >= getCurrentTimestamp()) {
                        DialogAlertaTimestampIgual()
                    } else {
                        showDriver(tripInProgressWorkDay.getWorkDayTripInProgress()?.motoristas!!)
                    }
                } else {
                    DialogCustom(this).setTitle(getString(R.string.workdayTrocaMotorista))
                        .setMessage(getString(R.string.avisoNaoPodeTrocarMotorista)).setLabelPositiveButton(getString(R.string.entendi))
                        .setInvisibleEdit()
                        .setActivePositiveButton().show()
                }
            }
        }
    }

    /**
     * Shows the name of the driver whose id matches the stored driver. If none matches, the label
     * keeps its layout text.
     */
    private fun setupListAction() {
        val modelWorkDayTripInProgress = tripInProgressWorkDay.getWorkDayTripInProgress()!!
        modelWorkDayTripInProgress.motoristas.forEach { driver ->
            if (driver.id == driverStorage.getDriver()) {
                findViewById<TextView>(R.id.keyboardDriverSelected).text = driver.nome
            }
        }
        myAdapter = ListWorkDayActionAdapter(this, FactoryIconActionWorkDay.getActionListWorkDay(this))
        myAdapter.setOnitemClickListener {
            callback(it, myAdapter)
        }
        findViewById<RecyclerView>(R.id.activity_workday_action_recyclerview).adapter = myAdapter
        // The action adapter hands back the timeline adapter through this callback, and the
        // callback stores it in timelineAdapter.
        myAdapter.getAdapter {
            timelineAdapter = it
        }
    }

    private fun showAssistent(listaAjudantes: List<ModelAssistent>) {
        this@KeyboardActionWorkDayActivity.runOnUiThread {
            DialogShowAssistent(this, listaAjudantes).show()
        }
    }

    /**
     * Choosing the driver already stored does nothing. Any other choice updates the label and
     * records the change right away.
     */
    private fun showDriver(driversTrip: List<ModelDriver>) {
        this@KeyboardActionWorkDayActivity.runOnUiThread {
            DialogSelectDriver(this, driversTrip)
                .setOnItemClickListener { driver ->
                    if (driver.id != driverStorage.getDriver()) {
                        val modelWorkDayTripInProgress = tripInProgressWorkDay.getWorkDayTripInProgress()
                        driverSelectedKeyboard = driver.id
                        findViewById<TextView>(R.id.keyboardDriverSelected).text = driver.nome
                        changeDriver(modelWorkDayTripInProgress, requestPendingStorage, timelineWorkdayStorage)
                    }
                }.show()
        }
    }

    private fun checkPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Three gates run in order. First, actions must be spaced: with the last action at 1000, taps
     * are refused until the clock passes 1010. Second, tapping the action that is already current
     * ends it by going back to direction. Third, a different action is accepted only while the
     * current one is direction or driver change; otherwise an "action in progress" warning is
     * shown.
     */
    private fun callback(action: ModelActionWorkDayKeyboard, mAdapter: ListWorkDayActionAdapter) {
        val modelWorkDay = tripInProgressWorkDay.getWorkDayTripInProgress()!!

        // Uses the last entry of acoes, so the trip must already hold at least one action.
        if (modelWorkDay.acoes.last().timestamp + 10 >= getCurrentTimestamp()) {
            DialogAlertaTimestampIgual()
        } else {
            if (action.id == tripWorkDayStorage.getWorkDayStorage()) {
                requestSendDirection(modelWorkDay, requestPendingStorage, timelineWorkdayStorage, mAdapter)
            } else if (tripWorkDayStorage.getWorkDayStorage() != idDirecao && tripWorkDayStorage.getWorkDayStorage() != idTrocaMotorista) {
                DialogCustom(this)
                    .setTitle(getString(R.string.aviso))
                    .setLabelPositiveButton(getString(R.string.entendi))
                    .setMessage(getString(R.string.acaoAndamento))
                    .setInvisibleEdit()
                    .setActivePositiveButton()
                    .show()
            } else {
                // 11 ends the trip, 18 asks for a stop reason first
                when (action.id) {
                    11 -> {
                        finalizarViagem(modelWorkDay, action)
                    }
                    18 -> {
                        sendStopMotive(modelWorkDay, action, mAdapter)
                    }
                    else -> {
                        sendAction(modelWorkDay, action, mAdapter)
                    }
                }
            }
        }
    }

    /**
     * Shared warning used by both the action list and the driver card when a tap follows the
     * previous action too closely.
     */
    private fun DialogAlertaTimestampIgual() {
        DialogCustom(this)
            .setTitle(getString(R.string.aviso))
            .setLabelPositiveButton(getString(R.string.entendi))
            .setMessage(getString(R.string.mensagemAcaoSendoEnviadaRapida))
            .setInvisibleEdit()
            .setActivePositiveButton()
            .show()
    }

    /**
     * Order of steps: queue the stop request, add the action to the trip in progress, save its id
     * as current (which is what the gates in callback read), refresh the list, then log to the
     * timeline. getCurrentTimestamp is called separately for the action and for the request, so
     * the two stamps can differ.
     */
    private fun sendAction(modelWorkDayInProgress: ModelWorkDay, action: ModelActionWorkDayKeyboard, mAdapter : ListWorkDayActionAdapter) {
        motivo = "null"
        modelAction = ModelActionWorkDay(modelWorkDayInProgress.idLog, getCurrentTimestamp(), false,  false, action.id, null)
        val stopTrip = RequestPostStopTripWorkDay(modelWorkDayInProgress.id, action.id!!, latitude, longitude, getCurrentTimestamp(), motivo)
        requestPendingStorage.addRequestList(stopTrip)
        tripInProgressWorkDay.addWorkDayIdInProgress(modelAction)
        tripWorkDayStorage.saveWorkDayStorage(action.id)
        mAdapter.notifyDataSetChanged()
        timelineWorkdayStorage.addActionTripInTimeline(modelWorkDayInProgress.id, modelAction,true)
    }

    /**
     * Nothing is recorded until the dialog's callback returns a reason. Cancelling leaves the
     * current action unchanged. The recording steps match sendAction, except that the reason is
     * stored both in the action and in the request.
     */
    private fun sendStopMotive(modelWorkDayInProgress: ModelWorkDay, action: ModelActionWorkDayKeyboard, mAdapter : ListWorkDayActionAdapter) {
        DialogStopMotive(this)
            .setTitle(getString(R.string.motivoParada))
            .setLabelPositiveButton(getString(R.string.adicionar))
            .setLabelNegativeButton(getString(R.string.cancelar))
            .setActivePositiveButton()
            .setCallback {
                runOnUiThread {
                    motivo = it
                    modelAction = ModelActionWorkDay(modelWorkDayInProgress.idLog, getCurrentTimestamp(), false, false, action.id, it)
                    val stopTripSop = RequestPostStopTripWorkDay(modelWorkDayInProgress.id, action.id!!, latitude, longitude, getCurrentTimestamp(), motivo)
                    requestPendingStorage.addRequestList(stopTripSop)
                    tripWorkDayStorage.saveWorkDayStorage(action.id)
                    tripInProgressWorkDay.addWorkDayIdInProgress(modelAction)
                    mAdapter.notifyDataSetChanged()
                    timelineWorkdayStorage.addActionTripInTimeline(modelWorkDayInProgress.id, modelAction,true)
                }
            }
            .show()
    }

    /**
     * Only this path builds its action with the fourth flag set to true.
     */
    private fun finalizarViagem(modelWorkDay: ModelWorkDay, action: ModelActionWorkDayKeyboard) {
        val actionEndTrip = ModelActionWorkDay(modelWorkDay.idLog, getCurrentTimestamp(), false, true, action.id, null)
        val tripEnd = RequestPostEndTripWorkDay(modelWorkDay.id, getCurrentTimestamp(), latitude, longitude)
        requestPendingStorage.addRequestList(tripEnd)
        // The trip, its current action id and its drivers are cleared. The timeline entry still
        // uses modelWorkDay.id, which was read before the clear. finish then closes the screen,
        // and the end action is never added to the in-progress trip that was just deleted.
        tripInProgressWorkDay.deleteWorkDayTripInProgress()
        tripWorkDayStorage.deleteWorkDayStorage()
        driverStorage.deleteDrivers()
        timelineWorkdayStorage.addActionTripInTimeline(modelWorkDay.id, actionEndTrip,true)
        finish()
    }

    /**
     * Does nothing unless a driver was picked and differs from the stored one. When it runs, it
     * saves the new driver, queues a driver-change request (id 19) and logs it. It then calls
     * requestSendDirection, so the trip returns to direction as its current action. The
     * driver-change action itself is only logged to the timeline and not added to the trip in
     * progress.
     */
    fun changeDriver(modelWorkDayTripInProgress: ModelWorkDay?, requestPendingStorage: RequestPendingStorage, timelineWorkdayStorage: TimelineWorkDayStorage) {
        if (driverSelectedKeyboard != null && driverSelectedKeyboard != driverStorage.getDriver()) {
            driverStorage.deleteDrivers()
            motivo = "null"
            modelAction = ModelActionWorkDay(modelWorkDayTripInProgress!!.idLog, getCurrentTimestamp(), false, false, idTrocaMotorista, null)
            val stopTrip = RequestPostStopTripWorkDay(modelWorkDayTripInProgress.id, idTrocaMotorista, latitude, longitude, getCurrentTimestamp(), motivo)
            driverStorage.saveDrivers(driverSelectedKeyboard)
            requestPendingStorage.addRequestList(stopTrip)
            timelineWorkdayStorage.addActionTripInTimeline(modelWorkDayTripInProgress.id, modelAction,true)
            requestSendDirection(modelWorkDayTripInProgress, requestPendingStorage, timelineWorkdayStorage, myAdapter)
        }
    }

    /**
     * Called when the current action is tapped again and after a driver change. It always leaves
     * direction (14) as the stored current action.
     */
    private fun requestSendDirection(modelWorkDayInProgress: ModelWorkDay, requestPendingStorage: RequestPendingStorage, timelineWorkdayStorage: TimelineWorkDayStorage, mAdapter : ListWorkDayActionAdapter) {
        tripWorkDayStorage.deleteWorkDayStorage()
        motivo = "null"
        val timestamp = getCurrentTimestamp()
        // The direction action is stamped 4 ahead of now. If now is 1000 it gets 1004, which is
        // later than the driver-change entry made just before it in changeDriver. Because
        // callback's spacing check reads this stamp, the next action is blocked until the clock
        // passes 1014.
        val timestampFinal = timestamp + 4
        modelAction = ModelActionWorkDay(modelWorkDayInProgress.idLog, timestampFinal, false, false, idDirecao, null)
        val stopTrip = RequestPostStopTripWorkDay(modelWorkDayInProgress.id, idDirecao, latitude, longitude, timestampFinal, motivo)
        tripInProgressWorkDay.addWorkDayIdInProgress(modelAction)
        requestPendingStorage.addRequestList(stopTrip)
        tripWorkDayStorage.saveWorkDayStorage(idDirecao)
        timelineWorkdayStorage.addActionTripInTimeline(modelWorkDayInProgress.id, modelAction, true)
        mAdapter.notifyDataSetChanged()
    }

    private fun setupToolbar() {
        val toolbar : Toolbar = findViewById(R.id.keyboardWorkdayToolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.workDayEmAndamento)
        // The subtitle is the vehicle text of the trip in progress, or empty when the trip or its
        // vehicle is null.
        supportActionBar?.subtitle = tripInProgressWorkDay.getWorkDayTripInProgress()?.veiculo?.vehicleUtils
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun stopLocationUpdate() {
        mFusedLocationClient.removeLocationUpdates(locationCallback)
    }

    /**
     * onRequestPermissionsResult also calls this method after a grant, so startLocationUpdates can
     * run more than once for one visible session.
     */
    override fun onResume() {
        super.onResume()
        if (checkPermission()) {
            startLocationUpdates()
        } else {
            setupVerifyAcessPermission()
        }
    }

    /**
     * Seeds the coordinates from the last known location, then asks for an update every 60000 ms
     * (fastest 30000 ms) at balanced power. A settings check runs next. If it fails with a
     * resolvable error, the system settings dialog opens, and a cancel there closes the screen
     * through onActivityResult.
     */
    private fun startLocationUpdates() {
        validatePlayServices()
        mFusedLocationClient.lastLocation
            .addOnSuccessListener { location ->
                if (location != null) {
                    latitude = location.latitude.toString()
                    longitude = location.longitude.toString()
                }
            }
        val locationRequest = LocationRequest.create()
        locationRequest.interval = 60000
        locationRequest.fastestInterval = 30000
        locationRequest.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        val settingsClient = LocationServices.getSettingsClient(this)
        settingsClient.checkLocationSettings(builder.build())
            .addOnSuccessListener { response ->
                val locationSettingsStates = response.locationSettingsStates
                locationSettingsStates!!.isGpsPresent
            }
            .addOnFailureListener { e ->
                if (e is ResolvableApiException) {
                    e.startResolutionForResult(
                        this,
                        REQUEST_CHECK_SETTINGS
                    )
                }
            }
        // The callback must be assigned before it is registered, since `locationCallback` is
        // lateinit. One registered before (the grant's own onResume, then the system's) is
        // removed first, so it does not keep running unremovable.
        if (::locationCallback.isInitialized) stopLocationUpdate()
        callbackLocation()
        mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null)
    }

    /**
     * For each batch, the loop leaves latitude and longitude set to the last location in the list.
     * An empty or null result changes nothing.
     */
    private fun callbackLocation() {
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                locationResult ?: return
                for (location in locationResult.locations) {
                    latitude = location.latitude.toString()
                    longitude = location.longitude.toString()
                }
            }

            override fun onLocationAvailability(availability: LocationAvailability?) {
                if (availability!!.isLocationAvailable) {
                    Log.e("FULANO", "aviability " + availability.isLocationAvailable)
                }
            }
        }
    }

    /**
     * Shows the Play services error dialog only for the disabled, update-required and missing
     * statuses; other non-success statuses go on without a dialog.
     */
    private fun validatePlayServices() {
        val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
        if (status == ConnectionResult.SERVICE_DISABLED || status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || status == ConnectionResult.SERVICE_MISSING) {
            val dialog = GoogleApiAvailability.getInstance()
                .getErrorDialog(this, status, REQUEST_AVIABILITY) { }
            dialog.show()
        }
    }

    /**
     * Only a cancelled location-settings resolution is acted on: it closes the screen, because
     * actions need location.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode == RESULT_CANCELED) {
                finish()
            }
        }
    }

    private fun setupVerifyAcessPermission() {
        val permissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // The request code must match the check in `onRequestPermissionsResult`.
        val permissionService = PermissionService(this, HomeActivity.KEY_LOCATION)
        permissionService.verifyPermissions(permissions)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, which is fine location in the array sent by
        // setupVerifyAcessPermission. A grant restarts location work by calling onResume directly.
        // A denial, an empty result or any other request code closes the screen.
        if (requestCode == HomeActivity.KEY_LOCATION && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) onResume() else finish()
    }

    /**
     * Updates are removed only while the permission is held, the same condition under which
     * onResume started them.
     */
    override fun onPause() {
        super.onPause()
        if(checkPermission())
         stopLocationUpdate()
    }
}
