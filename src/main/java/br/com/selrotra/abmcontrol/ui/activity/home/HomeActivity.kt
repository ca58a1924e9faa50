/*
 * The home screen shows one pager tab per scope returned by TokenStorage, where scope id 1 is
 * chat, 2 is ANTT and 3 is work day, and pager page i always stands for the scope at index i.
 * onCreate builds the toolbar and tabs, registers the single response listener on
 * applicationQueueRequest, and queues the user, trip, contact and list requests. The listener
 * either saves the parsed results to the storage classes or hands the lists to
 * SectionsPagerAdapter on the UI thread. The floating button, search box and page listener all
 * find the active scope id from the current pager page. The chat update service lives between
 * setupNewMessageUpdate and onPause, and each update it receives queues a new conversation list
 * request.
 */
package br.com.selrotra.abmcontrol.ui.activity.home

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.SearchView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.constant.AlertType
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.extension.applicationQueueRequest
import br.com.selrotra.abmcontrol.model.ModelANTT
import br.com.selrotra.abmcontrol.model.ModelResponseRequest
import br.com.selrotra.abmcontrol.model.ModelUser
import br.com.selrotra.abmcontrol.model.ModelWorkDay
import br.com.selrotra.abmcontrol.mqtt.MainChatUpdateService
import br.com.selrotra.abmcontrol.network.request.RequestGetAllConversationList
import br.com.selrotra.abmcontrol.network.request.RequestGetContact
import br.com.selrotra.abmcontrol.network.request.RequestGetTimelineAntt
import br.com.selrotra.abmcontrol.network.request.RequestGetTimelineWorkDay
import br.com.selrotra.abmcontrol.network.request.RequestGetTripInProgress
import br.com.selrotra.abmcontrol.network.request.RequestGetTripInProgressWorkDay
import br.com.selrotra.abmcontrol.network.request.RequestGetUserInfo
import br.com.selrotra.abmcontrol.network.request.RequestPostRegisterPushId
import br.com.selrotra.abmcontrol.storage.ContactStorage
import br.com.selrotra.abmcontrol.storage.DriverWorkDayStorage
import br.com.selrotra.abmcontrol.storage.TokenStorage
import br.com.selrotra.abmcontrol.storage.TripInProgressAnttStorage
import br.com.selrotra.abmcontrol.storage.TripInProgressWorkDayStorage
import br.com.selrotra.abmcontrol.storage.TripWorkDayStorage
import br.com.selrotra.abmcontrol.storage.UserStorage
import br.com.selrotra.abmcontrol.ui.activity.antt.CreateTripAnttActivity
import br.com.selrotra.abmcontrol.ui.activity.antt.KeyboardActionAnttActivity
import br.com.selrotra.abmcontrol.ui.activity.contact.ContactActivity
import br.com.selrotra.abmcontrol.ui.activity.profile.ProfileActivity
import br.com.selrotra.abmcontrol.ui.activity.workday.CreateTripWorkDayActivity
import br.com.selrotra.abmcontrol.ui.activity.workday.KeyboardActionWorkDayActivity
import br.com.selrotra.abmcontrol.ui.alert.AlertManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.onesignal.OneSignal

class HomeActivity : AppCompatActivity() {

    companion object {
        const val KEY_LOCATION = 1188
    }

    /**
     * Created in setupTabBar, which onCreate runs before setupQueueRequest, so the response
     * listener can use it without an initialization check.
     */
    private lateinit var sectionsPagerAdapter: SectionsPagerAdapter
    /**
     * Set only by setupNewMessageUpdate, which runs after user info is saved or on start with the
     * chat tab showing, so every other use checks isInitialized first.
     */
    private lateinit var newMessageUpdateService: MainChatUpdateService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // Order matters here: the toolbar first sets the title to the app name, and setupTabBar
        // may then replace it with a scope description.
        setupToolbar()
        setupTabBar()
        // The requests queued below can answer before onStart, so this instance listens from here.
        setupQueueRequest()
        // Queues the first-run requests only when no user has been saved yet.
        setupInfoUser()
        setupOneSignal()
        setupFAB()
        // All three list requests are queued whatever scopes the user has, each one a separate
        // entry in the queue.
        executeChatRequest()
        executeAnttRequest()
        executeWorkDayRequest()
    }

    //Tab Bar
    private fun setupTabBar() {
        sectionsPagerAdapter = SectionsPagerAdapter(this, supportFragmentManager)
        val tokenStorage = TokenStorage(this)
        val listScope = tokenStorage.getScopes()
        // With a single scope the tab strip is hidden and the title becomes that scope's
        // description. For example, scopes [work day] give no tabs and the work day description as
        // the title.
        if(listScope.size < 2) {
            findViewById<TabLayout>(R.id.homeTabs).visibility = View.GONE
            title = listScope[0].description
        }
        findViewById<ViewPager>(R.id.homeViewPager).adapter = sectionsPagerAdapter
        findViewById<TabLayout>(R.id.homeTabs).setupWithViewPager(findViewById(R.id.homeViewPager))
        findViewById<ViewPager>(R.id.homeViewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            // During a drag, position is the page on the left edge, so the button icon follows
            // that page's scope id. Ids 2 and 3 share the keyboard icon.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                when(listScope[position].id) {
                    1 -> {
                        findViewById<FloatingActionButton>(R.id.homeFAB).setImageResource(R.drawable.ic_new_chat)
                    }
                    2 -> {
                        findViewById<FloatingActionButton>(R.id.homeFAB).setImageResource(R.drawable.ic_new_keyboard_white)
                    }
                    3 -> {
                        findViewById<FloatingActionButton>(R.id.homeFAB).setImageResource(R.drawable.ic_new_keyboard_white)
                    }
                }
            }

            // Each time a page is selected, that tab's list is requested again, so returning to a
            // tab refreshes it.
            override fun onPageSelected(position: Int) {
                when(listScope[position].id) {
                    1 -> {
                        executeChatRequest()
                    }
                    2 -> {
                        executeAnttRequest()
                    }
                    3 -> {
                        executeWorkDayRequest()
                    }
                }
            }
        })
    }

    //OnStart
    override fun onStart() {
        // The handler is registered again each time the screen becomes visible, before any request
        // below is queued, so the responses reach this activity's handler.
        setupQueueRequest()
        super.onStart()
        // On a first launch nothing is saved yet, so the chat update service waits until
        // saveInfoUser starts it.
        if(UserStorage(this).hasSaveInfoUser()) {
            verifyTabActiveAndRequestInfo()
        }
    }
    //Verify and request info by scope active
    private fun verifyTabActiveAndRequestInfo() {
        // Only the chat scope connects the update service here. ANTT and work day just reload
        // their timelines.
        when(getIdItemViewShow()) {
            1 -> {
                setupNewMessageUpdate()
                executeChatRequest()
            }
            2 -> {
                executeAnttRequest()
            }
            3 -> {
                executeWorkDayRequest()
            }
        }
    }

    //FAB
    private fun setupFAB() {
        findViewById<FloatingActionButton>(R.id.homeFAB).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                when(getIdItemViewShow()) {
                    1 -> {
                        startActivity(Intent(this@HomeActivity, ContactActivity::class.java))
                    }
                    2 -> {
                        // An ANTT trip already stored as in progress opens the action keyboard;
                        // otherwise a new trip is created.
                        if (TripInProgressAnttStorage(this@HomeActivity).hasTripInProgress()) {
                            startActivity(Intent(this@HomeActivity, KeyboardActionAnttActivity::class.java))
                        } else {
                            startActivity(Intent(this@HomeActivity, CreateTripAnttActivity::class.java))
                        }
                    }
                    3 -> {
                        setupStartWorkDay()
                    }
                }
            }
        })
    }

    //Get ID view item active
    private fun getIdItemViewShow(): Int {
        val tokenStorage = TokenStorage(this)
        val listScope = tokenStorage.getScopes()
        // currentItem is used as an index into the scope list, so the adapter's page order must
        // match the scope order from TokenStorage.
        return listScope[findViewById<ViewPager>(R.id.homeViewPager).currentItem].id
    }

    //Toolbar setup
    private fun setupToolbar() {
        //setup toolbar
        setSupportActionBar(findViewById<Toolbar>(R.id.homeToolbar))
        title = getString(R.string.app_name)
    }

    //Set up One Signal
    private fun setupOneSignal() {
        // The push id is registered only when one is obtained, always with typeSO "ANDROID".
        getPushId()?.let { pushId ->
            applicationQueueRequest?.addRequestQueue(RequestPostRegisterPushId(typeSO = "ANDROID", pushId = pushId))
        }
    }

    //Get ID Push Notification
    private fun getPushId(): String? {
        // Reads userId from the subscriptionStatus object of OneSignal's permission and
        // subscription state, converted to JSON.
        return OneSignal.getPermissionSubscriptionState().toJSONObject().getJSONObject("subscriptionStatus")?.getString(
                "userId")
    }

    //Save and verify info user
    private fun setupInfoUser() {
        if(!UserStorage(this).hasSaveInfoUser()) {
            executeRequestsStart()
        }
    }

    //Request after launch
    private fun executeRequestsStart() {
        // The loading indicator is shown first. The user, ANTT trip, contact and work day trip
        // requests are then queued in that order.
        applicationQueueRequest?.showLoading(this)
        applicationQueueRequest?.addRequestQueue(RequestGetUserInfo())
        applicationQueueRequest?.addRequestQueue(RequestGetTripInProgress())
        applicationQueueRequest?.addRequestQueue(RequestGetContact())
        applicationQueueRequest?.addRequestQueue(RequestGetTripInProgressWorkDay())
    }

    private fun executeChatRequest() {
        applicationQueueRequest?.addRequestQueue(RequestGetAllConversationList())
    }

    //Execute request ANTT
    private fun executeAnttRequest() {
        applicationQueueRequest?.addRequestQueue(RequestGetTimelineAntt())
    }

    //Execute request WorkDay
    private fun executeWorkDayRequest() {
        applicationQueueRequest?.addRequestQueue(RequestGetTimelineWorkDay())
    }

    //Save info user get by API
    private fun saveInfoUser(user: ModelUser) {
        // On a first launch this is the point where the chat update service first connects, once
        // the user is stored.
        UserStorage(this).saveUser(user)
        setupNewMessageUpdate()
    }

    //Save ANTT trip in progress
    private fun saveAnttTripInProgress(tripInProgress: ModelANTT?) {
        // A null trip clears the stored one, so the storage reflects the answer from the server.
        if(tripInProgress != null) {
            TripInProgressAnttStorage(this).saveNewTripInProgress(tripInProgress)
        } else {
            TripInProgressAnttStorage(this).deleteTripInProgress()
        }
    }

    //Save WorkDay trip in progress
    private fun saveWorkDayTripInProgress(tripInProgressWorkDay: ModelWorkDay?) {
        if(tripInProgressWorkDay != null) {
            // The trip and its drivers (motoristaSelecionadoId) are saved or deleted together, so
            // both stores stay in step.
            TripInProgressWorkDayStorage(this).saveWorkDayTripInProgress(tripInProgressWorkDay)
            DriverWorkDayStorage(this).saveDrivers(tripInProgressWorkDay.motoristaSelecionadoId)
        } else {
            TripInProgressWorkDayStorage(this).deleteWorkDayTripInProgress()
            DriverWorkDayStorage(this).deleteDrivers()
        }
    }

    //Options Menu
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // With a null menu nothing is inflated and no search view is wired, yet the method still
        // returns true.
        menu?.let {
            menuInflater.inflate(R.menu.menu_home_screen, menu)
            setupSearchView(menu)
        }
        return true
    }

    //Options Menu option click
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the profile item starts an activity, but true is returned for every item.
        if(item.itemId == R.id.menuHomeProfile) {
            startActivity(Intent(this, ProfileActivity::class.java))
        }
        return true
    }

    //Search view
    private fun setupSearchView(menu: Menu) {
        val item = menu.findItem(R.id.menuHomeSearch)
        val searchView: SearchView = item.actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            // Each change in the text filters only the tab under the current pager page. Returning
            // false keeps SearchView's default handling.
            override fun onQueryTextChange(newText: String?): Boolean {
                val viewPager = findViewById<ViewPager>(R.id.homeViewPager)
                sectionsPagerAdapter.searchInTab(positionTab = viewPager.currentItem, text = newText)
                return false
            }
        })
    }

    //Activity onPause
    override fun onPause() {
        super.onPause()
        // Disconnects on every pause. onStart reconnects only while the chat tab is showing.
        if(::newMessageUpdateService.isInitialized) {
            newMessageUpdateService.disconnect()
        }
    }

    //Listener from request class to receive request completed, success or fail
    private fun setupQueueRequest() {
        // The list updates are wrapped in runOnUiThread because this callback can arrive on the
        // queue's thread. The storage writes run directly on the calling thread.
        applicationQueueRequest?.setOnResponseListener { response: ModelResponseRequest, requestType: RequestType ->
            if(response.status) {
                when (requestType) {
                    RequestType.USER_INFO -> {
                        RequestGetUserInfo.responseRequest(response.data)?.let {
                            saveInfoUser(it)
                        }
                    }
                    RequestType.ANTT_TRIP_IN_PROGRESS -> {
                        // A null trip reaches the save, which then deletes the stored one.
                        saveAnttTripInProgress(RequestGetTripInProgress.responseRequest(response.data))
                    }
                    RequestType.WORK_DAY_TRIP_IN_PROGRESS -> {
                        saveWorkDayTripInProgress(RequestGetTripInProgressWorkDay.responseRequest(response.data))
                    }
                    RequestType.CONTACT_LIST -> {
                        RequestGetContact.responseRequest(response.data)?.let {
                            ContactStorage(this).saveContacts(it)
                        }
                    }
                    RequestType.CHAT_LIST_ALL_CONVERSATION -> {
                        RequestGetAllConversationList.responseRequest(response.data)?.let {
                            runOnUiThread {
                                sectionsPagerAdapter.updateMessages(it)
                            }
                        }
                    }
                    RequestType.WORK_DAY_TIMELINE -> {
                        RequestGetTimelineWorkDay.responseRequest(response.data)?.let {
                            runOnUiThread {
                                sectionsPagerAdapter.updateListWorkDay(it)
                            }
                        }
                    }
                    RequestType.ANTT_TIMELINE -> {
                        RequestGetTimelineAntt.responseRequest(response.data)?.let {
                            runOnUiThread {
                                sectionsPagerAdapter.updateListAntt(it)
                            }
                        }
                    }
                    else -> {

                    }
                }
            } else {
                // When response.msg is null, the generic error string is shown instead.
                AlertManager(this).showAlert(AlertType.ERROR, message = response.msg ?:  resources.getString(R.string.algoErradoAconteceu))
                Log.e("HUSS", "ERRO REQUEST: " + response.msg + " TAG " + response.tag)
                // Only responses with the tag "semConexao" reset the chat, work day and ANTT lists
                // through the adapter. Other failures just alert and log.
                if(response.tag == "semConexao") {
                    runOnUiThread {
                        sectionsPagerAdapter.setListChat()
                        sectionsPagerAdapter.setListWorkDay()
                        sectionsPagerAdapter.setListAntt()
                    }
                }
            }
        }
    }

    // Handle action work day
    private fun setupStartWorkDay() {
        if(TripInProgressWorkDayStorage(this).hasWorkDayTripInProgress()) {
            val workDayTripInProgress = TripInProgressWorkDayStorage(this).getWorkDayTripInProgress()
            // The id of the trip's last action decides where the keyboard starts. Id 1 is replaced
            // by KeyboardActionWorkDayActivity.idDirecao, and any other id is saved unchanged. For
            // example, acoes ending in id 4 saves 4.
            val lastAction = workDayTripInProgress!!.acoes.last().id
            val actionType = if(lastAction == 1) KeyboardActionWorkDayActivity.idDirecao else lastAction
            TripWorkDayStorage(this).saveWorkDayStorage(actionType)
            startActivity(Intent(this, KeyboardActionWorkDayActivity::class.java))
        } else {
            startActivity(Intent(this, CreateTripWorkDayActivity::class.java))
        }
    }

    //New Message Update
    private fun setupNewMessageUpdate() {
        // Called from onStart and from the queue's thread: on the UI thread the calls take turns.
        runOnUiThread {
            // The previous connection is closed before a new service replaces it, so repeated
            // calls never leave two connections open.
            if (::newMessageUpdateService.isInitialized) newMessageUpdateService.disconnect()
            newMessageUpdateService = MainChatUpdateService(this)
            // Each update the service receives queues a fresh conversation list request, whose
            // response refreshes the chat tab through the listener above.
            newMessageUpdateService.connect { executeChatRequest() }
        }
    }
}
