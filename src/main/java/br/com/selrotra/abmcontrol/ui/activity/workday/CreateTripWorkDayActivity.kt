/*
 * Collects what is needed to start a work-day trip: a vehicle and assistants picked on separate
 * screens, and optionally a second driver who logs in with username and password. Picked items
 * come back through onActivityResult. The second driver's login is sent as a queued request, and
 * the returned driver is kept in UserTwoDriverStorage. Pressing start reads that stored driver,
 * validates the form and queues RequestPostStartWorkDay with the last known location. Responses
 * reach the listener registered in onResume, pending requests are canceled in onPause, and a
 * successful start saves the trip and opens KeyboardActionWorkDayActivity.
 */
package br.com.selrotra.abmcontrol.ui.activity.workday

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView

import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.constant.AlertType
import br.com.selrotra.abmcontrol.constant.Parameters
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.extension.applicationQueueRequest
import br.com.selrotra.abmcontrol.extension.assistentesJornada
import br.com.selrotra.abmcontrol.model.ModelAssistent
import br.com.selrotra.abmcontrol.model.ModelDriver
import br.com.selrotra.abmcontrol.model.ModelVehicles
import br.com.selrotra.abmcontrol.model.ModelWorkDay
import br.com.selrotra.abmcontrol.network.request.RequestPostStartWorkDay
import br.com.selrotra.abmcontrol.network.request.RequestPostTwoDriverWorkDay
import br.com.selrotra.abmcontrol.permission.PermissionService
import br.com.selrotra.abmcontrol.storage.DriverWorkDayStorage
import br.com.selrotra.abmcontrol.storage.TimelineWorkDayStorage
import br.com.selrotra.abmcontrol.storage.TripInProgressWorkDayStorage
import br.com.selrotra.abmcontrol.storage.TripWorkDayStorage
import br.com.selrotra.abmcontrol.storage.UserTwoDriverStorage
import br.com.selrotra.abmcontrol.ui.activity.home.HomeActivity
import br.com.selrotra.abmcontrol.ui.alert.AlertManager
import br.com.selrotra.abmcontrol.ui.recyclerview.adapter.ListAssistentSelectedAdapter
import br.com.selrotra.abmcontrol.utils.getCurrentTimestamp

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.TimeZone

/**
 * Screen state lives in the fields below and in the shared assistentesJornada list, which other
 * screens can also read.
 */
class CreateTripWorkDayActivity : AppCompatActivity() {
    /**
     * Assigned only when an assistant list comes back, so nothing may touch it before the first
     * assistant result.
     */
    private lateinit var adapter: ListAssistentSelectedAdapter
    /**
     * Re-read from storage on every start press; null means no second driver is sent.
     */
    private var driverSelected: ModelDriver? = null

    private lateinit var mFusedLocationClient: FusedLocationProviderClient
    /**
     * Kept as strings and filled from the last known location in onResume; both stay null without
     * permission or a fix, and are then sent as null.
     */
    private var latitude: String? = null
    private var longitude: String? = null

    // Request codes for the vehicle and assistant selection screens
    private val pathVehicle = 6260
    private val pathAssistent = 6261
    private var vehicleSelected: ModelVehicles? = null
    /**
     * Starts false, so one-driver mode applies until the radio group changes; the start request
     * sends it as it stands.
     */
    private var doisMotoristas: Boolean? = false
    /**
     * Single instance used by the start flow and its response; other methods build their own
     * UserTwoDriverStorage on demand.
     */
    private val twoDriverStorage = UserTwoDriverStorage(this@CreateTripWorkDayActivity)
    /**
     * Lazy, so it is built only when a response error must be shown.
     */
    private val alertManager: AlertManager by lazy { AlertManager(this@CreateTripWorkDayActivity) }
    /**
     * Lazy, so findViewById runs after setContentView rather than at construction.
     */
    private val listAssistent: RecyclerView by lazy { findViewById(R.id.recyclerviewAssistent) }
    /**
     * Rebuilt from assistentesJornada before each start request and sent as a copy, so later
     * clears of this list don't touch a queued payload.
     */
    private val assistentIds = mutableListOf<Int>()

    /**
     * setContentView must come first, because every setup method below looks up views. The
     * location client is created here because onResume, which runs after onCreate, reads from it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_trip_work_day)

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)


        // setupSelectAssistent also replaces the shared assistentesJornada with an empty list, so
        // assistants left from an earlier visit don't carry into this trip.
        setupButtonSelectVehicles()
        setupSelectAssistent()
        setupToolbar()

        setupChooseDriver()
        setupChangeDriver()
        setupStartTripWorkDay()
        setupCancelTripWorkDay()

        // These three hook up the second-driver login form, which stays hidden until two-driver
        // mode is chosen.
        setupButtonVerifyDriver()
        validationChangeErrorUsername()
        validationChangeErrorPassword()
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.workDayTripToolbar)
        setSupportActionBar(toolbar)
        title = getString(R.string.novaViagem)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Switches between one-driver and two-driver mode. In two-driver mode, a driver already in
     * storage is shown directly, and the login form is shown otherwise.
     */
    private fun setupChooseDriver(){
        val radioGroup: RadioGroup = findViewById(R.id.createWorkDayDriver)
        radioGroup.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                when (group.checkedRadioButtonId){
                    R.id.createWorkDayOneDriver -> selectedOnDriver()
                    R.id.createWorkDayTwoDriver -> {
                        if (UserTwoDriverStorage(this@CreateTripWorkDayActivity).hasUserTwoDriver()!!){
                            Log.e("FULANO", "tem motoristas ${UserTwoDriverStorage(this@CreateTripWorkDayActivity).hasUserTwoDriver()}")
                            showDriverLoginOk()
                        }else {
                            Log.e("FULANO", "tem motoristas ${UserTwoDriverStorage(this@CreateTripWorkDayActivity).hasUserTwoDriver()}")
                            showLoginDriver()
                        }
                    }
                }
            }
        })
    }

    /**
     * Leaves two-driver mode: hides both second-driver panels and empties the login fields.
     */
    private fun selectedOnDriver(){
        doisMotoristas = false
        val constraintLayout: ConstraintLayout = findViewById(R.id.createLayoutSelectDriver)
        constraintLayout.visibility = View.GONE

        val constraintLayoutDriver: ConstraintLayout = findViewById(R.id.layoutDriverSelected)
        constraintLayoutDriver.visibility = View.GONE

        val usernameLoginInput: TextInputEditText = findViewById(R.id.usernameLogin)
        usernameLoginInput.text?.clear()
        val layoutUsernameLogin: TextInputLayout = findViewById(R.id.usernameLoginLayout)
        // Clearing the text fires the watcher, which sets a required-field error for the now empty
        // field, so the error must be reset after the clear, not before.
        layoutUsernameLogin.error = null

        val passwordLoginInput: TextInputEditText = findViewById(R.id.passwordLogin)
        passwordLoginInput.text?.clear()
        val layoutPasswordLogin: TextInputLayout = findViewById(R.id.passwordLoginLayout)
        layoutPasswordLogin.error = null
    }

    /**
     * Only reveals the login form; the stored-driver panel is left as it was.
     */
    private fun showLoginDriver(){
        doisMotoristas = true
        val constraintLayout: ConstraintLayout = findViewById(R.id.createLayoutSelectDriver)
        constraintLayout.visibility = View.VISIBLE
    }

    /**
     * Shows the stored second driver's name instead of the login form; if storage returns null,
     * the name is null and the text view shows nothing.
     */
    private fun showDriverLoginOk(){
        doisMotoristas = true
        val constraintLayoutLogin: ConstraintLayout = findViewById(R.id.createLayoutSelectDriver)
        constraintLayoutLogin.visibility = View.GONE

        val constraintLayoutDriver: ConstraintLayout = findViewById(R.id.layoutDriverSelected)
        constraintLayoutDriver.visibility = View.VISIBLE

        val userTwoDriverSharehered = UserTwoDriverStorage(this@CreateTripWorkDayActivity).getUserTwoDriver()

        val nameDriverTwoDriver = userTwoDriverSharehered?.nome

        val textViewDriver: TextView = findViewById(R.id.createDriverSelected)
        textViewDriver.text = nameDriverTwoDriver
    }

    /**
     * The verify button sends the typed credentials through validateParams.
     */
    private fun setupButtonVerifyDriver(){
        val buttonDriverVerify: Button = findViewById(R.id.createTripVerifyDriver)
        buttonDriverVerify.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                validateParams()
            }
        })
    }

    /**
     * Marks the username field required while empty and clears the mark as soon as any character
     * is typed.
     */
    private fun validationChangeErrorUsername(){
        val usernameInput: TextInputEditText = findViewById(R.id.usernameLogin)
        usernameInput.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s!!.isNotEmpty()){
                    val usernameLayout: TextInputLayout = findViewById(R.id.usernameLoginLayout)
                    usernameLayout.error = null
                }else {
                    val usernameLayout: TextInputLayout = findViewById(R.id.usernameLoginLayout)
                    usernameLayout.error = getString(R.string.alertCampoObrigatorio)
                }
            }
        })
    }

    /**
     * Same live required-field check as for the username, applied to the password field.
     */
    private fun validationChangeErrorPassword(){
        val passwordInput: TextInputEditText = findViewById(R.id.passwordLogin)
        passwordInput.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s!!.isNotEmpty()){
                    val passwordLayout: TextInputLayout = findViewById(R.id.passwordLoginLayout)
                    passwordLayout.error = null
                }else {
                    val passwordLayout: TextInputLayout = findViewById(R.id.passwordLoginLayout)
                    passwordLayout.error = getString(R.string.alertCampoObrigatorio)
                }
            }
        })
    }

    /**
     * Both checks always run, so both fields get their error together. The username focus request
     * runs last, so it wins when both are blank. isNullOrBlank also rejects whitespace-only input,
     * which the watchers accept.
     */
    private fun validateParams() {
        val password = findViewById<TextInputEditText>(R.id.passwordLogin).text.toString()
        val username = findViewById<TextInputEditText>(R.id.usernameLogin).text.toString()

        var errorDriver = false

        if (findViewById<TextInputEditText>(R.id.passwordLogin).text.isNullOrBlank()) {
            findViewById<TextInputLayout>(R.id.passwordLoginLayout).error =
                getString(R.string.alertCampoObrigatorio)
            findViewById<TextInputLayout>(R.id.passwordLoginLayout).requestFocus()
            errorDriver = true
        }

        if (findViewById<TextInputEditText>(R.id.usernameLogin).text.isNullOrBlank()) {
            findViewById<TextInputLayout>(R.id.usernameLoginLayout).error =
                getString(R.string.alertCampoObrigatorio)
            findViewById<TextInputLayout>(R.id.usernameLoginLayout).requestFocus()
            errorDriver = true
        }

        if (errorDriver) {
            AlertManager(this).showAlert(
                alertType = AlertType.ERROR,
                title = null,
                message = getString(R.string.mensagemPreenchaFormulario)
            )
        } else {
            // On success, the response comes back through the WORK_DAY_TWO_DRIVER branch of
            // setupQueueRequest.
            applicationQueueRequest?.showLoading(this)

            applicationQueueRequest?.addRequestQueue(
                RequestPostTwoDriverWorkDay(
                    usuario = username, senha = password
                )
            )
        }
    }

    /**
     * Dropping the stored driver means the next start press finds none; with doisMotoristas still
     * true, starting is blocked until another login succeeds.
     */
    private fun setupChangeDriver(){
        val showButtonChangeDriver: CardView = findViewById(R.id.createDriverButtonChange)
        showButtonChangeDriver.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                UserTwoDriverStorage(this@CreateTripWorkDayActivity).deleteUserTwoDriver()
                val constraintLayoutDriver: ConstraintLayout = findViewById(R.id.layoutDriverSelected)
                constraintLayoutDriver.visibility = View.GONE

                val constraintLayout: ConstraintLayout = findViewById(R.id.createLayoutSelectDriver)
                constraintLayout.visibility = View.VISIBLE
            }
        })
    }

    /**
     * The chosen vehicle comes back in onActivityResult under the pathVehicle request code.
     */
    private fun setupButtonSelectVehicles() {
        val layout: ConstraintLayout = findViewById(R.id.workDayTripSelectCar)
        layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@CreateTripWorkDayActivity, SelectVehicleWorkDay::class.java)
                startActivityForResult(intent, pathVehicle)
            }
        })
    }

    /**
     * Resetting the shared list here, during onCreate, gives each new trip screen an empty
     * assistant selection.
     */
    private fun setupSelectAssistent() {
        assistentesJornada = mutableListOf()
        val layout: ConstraintLayout = findViewById(R.id.layoutSelectAssistent)
        layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                chamaSelectAssistent()
            }
        })
    }

    /**
     * The selection comes back in onActivityResult as a JSON string under pathAssistent.
     */
    private fun chamaSelectAssistent() {
        val intent = Intent(this@CreateTripWorkDayActivity, SelectAssistentWorkDay::class.java)
        startActivityForResult(intent, pathAssistent)
    }

    /**
     * Validation and the request itself happen in requestAddInitWorkDay.
     */
    private fun setupStartTripWorkDay(){
        val buttonStartWorkDay: Button = findViewById(R.id.createTripButtonStart)
        buttonStartWorkDay.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                requestAddInitWorkDay()
            }
        })
    }

    /**
     * Leaves without saving anything; any stored second driver stays in storage.
     */
    private fun setupCancelTripWorkDay() {
        val buttonCancel = findViewById<CardView>(R.id.createTripButtonCancel)
        buttonCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
               finish()
            }
        })
    }

    /**
     * Canceled results or results without data leave the previous selection untouched. A vehicle
     * with descricao "Van" and placa "XYZ" is shown as "Van-XYZ".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == pathVehicle && resultCode == Activity.RESULT_OK && data != null) {
            val vehicle = data.getSerializableExtra(Parameters.VEHICLE.toString()) as ModelVehicles
            vehicleSelected = vehicle
            val textSelectedVehicle: TextView = findViewById(R.id.workDayTripVehicleSelected)
            textSelectedVehicle.text = vehicle.descricao + "-" + vehicle.placa
        }
        // Assistants arrive as JSON and are parsed into a list through Gson with a TypeToken for
        // List<ModelAssistent>.
        if (requestCode == pathAssistent && resultCode == Activity.RESULT_OK && data != null) {
            val assistantString = data.getStringExtra(Parameters.ASSISTENT.toString())
            val listType = object : TypeToken<List<ModelAssistent>>() {}.type
            val listNewAssistant: List<ModelAssistent> = Gson().fromJson(assistantString, listType)
            configuraActivityResultAjudante(listNewAssistant)
        }
    }

    /**
     * Replaces the contents of the shared list rather than the list itself, so the adapter and the
     * start request read the same list. Removing an item from the adapter changes that list in
     * place before notifyDataSetChanged redraws it.
     */
    private fun configuraActivityResultAjudante(list: List<ModelAssistent>) {
        assistentesJornada.clear()
        assistentesJornada.addAll(list)
        adapter = ListAssistentSelectedAdapter(this, assistentesJornada)
        listAssistent.adapter = adapter
        adapter.setOnClickListener {
            assistentesJornada.remove(it)
            adapter.notifyDataSetChanged()
            validationListAssistentToShowOptionSelect(assistentesJornada)
        }
        validationListAssistentToShowOptionSelect(assistentesJornada)
    }

    /**
     * The select row stays while fewer than four assistants are chosen: with 3 it is visible, with
     * 4 it hides, and removing one of the 4 brings it back.
     */
    private fun validationListAssistentToShowOptionSelect(list: List<ModelAssistent>) {
        val layout = findViewById<ConstraintLayout>(R.id.layoutSelectAssistent)
        if (list.size < 4) {
            layout.visibility = View.VISIBLE
        } else {
            layout.visibility = View.GONE
        }
    }

    /**
     * Runs after the server confirms the start. It drops the second-driver login so the next trip
     * begins without one, then stores the trip, its drivers, a timeline entry and
     * KeyboardActionWorkDayActivity.idDirecao.
     */
    private fun onPostRequestWorkDayStart(startedTripWorkDay: ModelWorkDay){
        twoDriverStorage.deleteUserTwoDriver()

        TripInProgressWorkDayStorage(this).saveWorkDayTripInProgress(startedTripWorkDay)
        DriverWorkDayStorage(this).saveDrivers(startedTripWorkDay.motoristaSelecionadoId)

        TimelineWorkDayStorage(this).addItemTimeLineWorkDay(startedTripWorkDay)

        TripWorkDayStorage(this).saveWorkDayStorage(KeyboardActionWorkDayActivity.idDirecao)

        DriverWorkDayStorage(this).saveDrivers(startedTripWorkDay.motoristaSelecionadoId)

        // Clearing the shared list keeps these assistants out of the next trip screen.
        assistentesJornada.clear()

        startActivity(Intent(this, KeyboardActionWorkDayActivity::class.java))

        // Finishing removes this form from the back stack, so Back from the next screen doesn't
        // return to it.
        this@CreateTripWorkDayActivity.finish()
    }

    /**
     * Called with the driver the server returned for the typed credentials. The driver is saved
     * and read back, so the start flow later finds it through hasUserTwoDriver.
     */
    private fun onPostRequestWorkDayTwoDriver(twoDriverWorkDay: ModelDriver){

        // Only these visibility changes are posted to the UI thread; the save and the text update
        // below run on the caller's thread.
        runOnUiThread(object : Runnable {
            override fun run() {
                val constraintLayout: ConstraintLayout = findViewById(R.id.createLayoutSelectDriver)
                constraintLayout.visibility = View.GONE

                val constraintLayoutDriver: ConstraintLayout = findViewById(R.id.layoutDriverSelected)
                constraintLayoutDriver.visibility = View.VISIBLE
            }
        })

        UserTwoDriverStorage(this@CreateTripWorkDayActivity).saveUserTwoDriver(twoDriverWorkDay)
        val userTwoDriverSharehered = UserTwoDriverStorage(this@CreateTripWorkDayActivity).getUserTwoDriver()

        val nameDriverTwoDriver = userTwoDriverSharehered?.nome
        val textViewDriver: TextView = findViewById(R.id.createDriverSelected)
        textViewDriver.text = nameDriverTwoDriver

    }

    /**
     * True only when both fine and coarse location are granted; either one missing fails the
     * check.
     */
    private fun checkPermission(): Boolean{
        return ActivityCompat.checkSelfPermission(this@CreateTripWorkDayActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this@CreateTripWorkDayActivity, Manifest.permission.ACCESS_COARSE_LOCATION)  == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Delegates the prompt to PermissionService, keyed by HomeActivity.KEY_LOCATION, and the
     * answer comes back in onRequestPermissionsResult.
     */
    private fun setupVerifyAcessPermission(){
        val permissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        val permissionService = PermissionService(
            activity = this,
            keyMyPermissionsList = HomeActivity.KEY_LOCATION
        )
        permissionService.verifyPermissions(permissions)
    }

    /**
     * Only the first grant result is checked. A grant calls onResume again, which re-registers the
     * listener and reads the location. A denial or any other request code closes the screen.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == HomeActivity.KEY_LOCATION && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onResume()
        } else {
            finish()
        }
    }

    /**
     * Vehicle missing: the vehicle divider turns red. Two-driver mode with no stored driver: the
     * driver divider turns red and both login fields are flagged. Either case shows one alert and
     * sends nothing. One-driver mode with a vehicle sends driverTwo as null.
     */
    private fun requestAddInitWorkDay(){
        // Must run before the request is built, so assistentIds matches the current assistant
        // list.
        validacaoIdsAssistentesJornada()

        var formError = false

        // The second driver comes from storage, not from the form, and is only required when
        // two-driver mode is chosen. With none stored, storage gives a blank driver (id 0): none.
        driverSelected = if (twoDriverStorage.hasUserTwoDriver()!!) twoDriverStorage.getUserTwoDriver() else null

        val vehicleSelectId = vehicleSelected?.id
        val driverSelectId = driverSelected?.id
        // The device's default time zone ID is sent with the timestamp.
        val timezone = TimeZone.getDefault().id
        val initDateFree = getCurrentTimestamp()


        if (vehicleSelectId == null) {
            formError = true
            findViewById<View>(R.id.createTripDividervehicles).setBackgroundResource(R.color.errorForm)
        }
        // The second-driver check applies only when doisMotoristas is exactly true.
        if (doisMotoristas == true){
            if (driverSelectId == null) {
                formError = true
                findViewById<View>(R.id.workDayDriverDivider).setBackgroundResource(R.color.errorForm)

                findViewById<TextInputLayout>(R.id.passwordLoginLayout).error =
                    getString(R.string.alertCampoObrigatorio)
                findViewById<TextInputLayout>(R.id.passwordLoginLayout).requestFocus()

                findViewById<TextInputLayout>(R.id.usernameLoginLayout).error =
                    getString(R.string.alertCampoObrigatorio)
                findViewById<TextInputLayout>(R.id.usernameLoginLayout).requestFocus()
            }
        }

        // The early return keeps a request with missing fields from being queued.
        if (formError) {
            AlertManager(this).showAlert(
                alertType = AlertType.ERROR,
                title = getString(R.string.titleFormularioCamposObrigatorio),
                message = getString(R.string.mensagemPreenchaFormulario)
            )
            return
        } else {
            // The outcome arrives in the WORK_DAY_START_TRIP branch of setupQueueRequest, or as an
            // error alert.
            applicationQueueRequest?.showLoading(this@CreateTripWorkDayActivity)
            applicationQueueRequest?.addRequestQueue(RequestPostStartWorkDay(
                    idVeiculo = vehicleSelectId,
                    driverTwo = driverSelectId,
                    doisMotorista = doisMotoristas,
                    timestamp = initDateFree,
                    latitude = latitude,
                    longitude = longitude,
                    timezone = timezone,
                    assistente = assistentIds.toList()

                )
            )
        }
    }

    /**
     * Maps the shared assistant list to ids in list order: assistants with ids 5 and 9 give [5,
     * 9], and an empty list gives [].
     */
    private fun validacaoIdsAssistentesJornada(){
        assistentIds.clear()
        if (assistentesJornada.isNotEmpty()) {
            for (assistent in assistentesJornada) {
                assistentIds.add(assistent.id)
            }
        }
    }

    /**
     * The toolbar's up arrow closes this screen like the cancel button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Registered again on each onResume so responses reach this screen. A failed response shows
     * the server's msg, or a generic message when msg is null. Other request types are ignored.
     */
    private fun setupQueueRequest() {
        applicationQueueRequest?.setOnResponseListener { response, requestType ->
            if (response.status) {
                when (requestType) {
                    RequestType.WORK_DAY_START_TRIP -> {
                        // The response data is converted into a ModelWorkDay by
                        // RequestPostStartWorkDay.
                        val startedTripWorkDay = RequestPostStartWorkDay.responseRequest(response.data)
                        onPostRequestWorkDayStart(startedTripWorkDay = startedTripWorkDay)
                    }
                    RequestType.WORK_DAY_TWO_DRIVER -> {
                        val twoDriverWorkDay = RequestPostTwoDriverWorkDay.responseRequest(response.data)
                        onPostRequestWorkDayTwoDriver(twoDriverWorkDay = twoDriverWorkDay)
                    }
                    else -> {
                    }
                }
            } else {
                alertManager.showAlert(
                    alertType = AlertType.ERROR, title = null, message = response.msg ?: resources.getString(
                        R.string.algoErradoAconteceu
                    )
                )
            }
        }
    }

    /**
     * Canceling pending requests here means no response handler runs while the screen is in the
     * background.
     */
    override fun onPause() {
        super.onPause()
        applicationQueueRequest?.cancelRequests()
    }

    /**
     * Runs on every return to the foreground, and also after a location grant.
     */
    override fun onResume() {
        super.onResume()
        setupQueueRequest()
        val gApi = GoogleApiAvailability.getInstance()
        val requestGoogleServices = gApi.isGooglePlayServicesAvailable(this)
        // Only these three Play services states get the error dialog, and canceling that dialog
        // closes the screen.
        if (requestGoogleServices == ConnectionResult.SERVICE_MISSING || requestGoogleServices == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
            || requestGoogleServices == ConnectionResult.SERVICE_DISABLED
        ) {
            gApi.getErrorDialog(this, requestGoogleServices, 1147) { finish() }?.show()
        }


        // The last known location may be null when there is no recent fix; in that case the
        // coordinates keep their earlier values.
        if (checkPermission())
            mFusedLocationClient.lastLocation.addOnCompleteListener(
                this
            ) { task ->
                val location = task.result
                if (location != null) {
                    latitude = location.latitude.toString()
                    longitude = location.longitude.toString()
                }
            }
        else{
            // Without both location permissions, the prompt is shown, and its answer decides
            // whether the screen stays open.
            setupVerifyAcessPermission()
        }

    }
}
