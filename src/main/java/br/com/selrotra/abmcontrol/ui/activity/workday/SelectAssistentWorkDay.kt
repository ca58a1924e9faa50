/*
 * Shows a server-fetched list of assistants, lets the user pick some for a workday and returns the
 * picks to the calling activity as JSON. In onCreate, the response listener is registered on the
 * shared request queue before the assistant request is queued, and the adapter is then built with
 * a skeleton placeholder. When the response arrives, setListAssistent fills the list and swaps the
 * skeleton for the real rows. Each tap toggles an assistant in listaAjudantes and moves a counter
 * that shows or hides the confirm button, and a count of four returns at once. Pausing cancels
 * requests, and resuming re-queues them while the skeleton still shows.
 */
package br.com.selrotra.abmcontrol.ui.activity.workday

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.SearchView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.constant.AlertType
import br.com.selrotra.abmcontrol.constant.Parameters
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.extension.applicationQueueRequest
import br.com.selrotra.abmcontrol.extension.assistentesJornada
import br.com.selrotra.abmcontrol.extension.setup
import br.com.selrotra.abmcontrol.model.ModelAssistent
import br.com.selrotra.abmcontrol.network.request.RequestGetAssistent
import br.com.selrotra.abmcontrol.ui.alert.AlertManager
import br.com.selrotra.abmcontrol.ui.component.EmptyList
import br.com.selrotra.abmcontrol.ui.recyclerview.adapter.ListAssistentAdapter

import com.faltenreich.skeletonlayout.Skeleton
import com.faltenreich.skeletonlayout.applySkeleton
import com.google.gson.Gson

class SelectAssistentWorkDay : AppCompatActivity() {

    /**
     * Resolved on first use, which comes after setContentView in setupListAssistent.
     */
    private val listAssistent by lazy {
        findViewById<RecyclerView>(R.id.selectAssistent)
    }
    /**
     * The adapter is given this list itself, so setListAssistent refills it in place and only
     * needs to notify the adapter.
     */
    private val assistentList = arrayListOf<ModelAssistent>()
    private lateinit var adapter: ListAssistentAdapter
    private lateinit var skeleton: Skeleton

    /**
     * Assistants that selected sends back; it is seeded with assistentesJornada so earlier picks
     * are kept.
     */
    private val listaAjudantes = arrayListOf<ModelAssistent>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_assistent_work_day)

        setupQueueRequest()
        setupToolbar()
        setupRequestAssistent()
        setupListAssistent()
        setupButtomConfirm()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar_assistent)
        setSupportActionBar(toolbar)
        title = getString(R.string.lista_assistentes)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        menu?.let {
            menuInflater.inflate(R.menu.menu_search, it)
            searchViewMenu(it)
        }

        return true
    }

    private fun searchViewMenu(menu: Menu) {
        val menuSearch = menu.findItem(R.id.menuSearch)
        val search = menuSearch.actionView as SearchView
        search.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            // A null text is ignored, and any other text is passed to the adapter's filter on
            // every keystroke; returning false leaves the SearchView's own handling in place.
            override fun onQueryTextChange(newText: String?): Boolean {
                newText?.let { query ->
                    adapter.filterItens(query)
                }
                return false
            }

        })

    }

    /**
     * This assigns adapter and skeleton, which setListAssistent and onResume use later.
     */
    private fun setupListAssistent() {
        adapter = ListAssistentAdapter(this, assistentList)
        listAssistent.adapter = adapter
        skeleton = listAssistent.applySkeleton(R.layout.item_assistent, 15)
        skeleton.setup(this)
        skeleton.showSkeleton()
        // Count starts at the number of preloaded assistants: with 2 preloaded, two more taps on
        // unselected rows reach 4 and return the selection.
        var count = 0
        if (assistentesJornada.size > 0) {
            count = assistentesJornada.size
            listaAjudantes.addAll(assistentesJornada)
        }
        // Each tap flips selecionado and the list membership together, then refreshes the whole
        // list so the row shows its new state.
        adapter.setOnClickListener { assistent ->
            if (assistent.selecionado) {
                listaAjudantes.remove(assistent)
                assistent.selecionado = false
                adapter.notifyDataSetChanged()
                count -= 1
            } else {
                listaAjudantes.add(assistent)
                assistent.selecionado = true
                adapter.notifyDataSetChanged()
                count += 1
            }
            checkButtom(count)
        }

        // Called once here so the button already shows when assistants were preloaded.
        checkButtom(count)
    }

    private fun checkButtom(count: Int) {
        if (count > 0) {
            findViewById<ConstraintLayout>(R.id.layoutButtonConfirm).visibility = View.VISIBLE
        } else {
            findViewById<ConstraintLayout>(R.id.layoutButtonConfirm).visibility = View.GONE
        }

        verificaQuantidadeAssistentPraInicioJornada(count)
    }

    // Returns the selection automatically once four assistants are chosen
    private fun verificaQuantidadeAssistentPraInicioJornada(count: Int) {
        if (count == 4) {
           selected(listaAjudantes)
        }
    }

    private fun setupButtomConfirm() {
        val cardButtomConfirm = findViewById<CardView>(R.id.cardButtomConfirm)
        cardButtomConfirm.apply {
            setOnClickListener {
                if (listaAjudantes.size > 0) {
                  selected(listaAjudantes)
                }
            }
        }
    }

    /**
     * The list is written with Gson under the Parameters.ASSISTENT key, and the activity closes
     * with RESULT_OK.
     */
    private fun selected(assistent: List<ModelAssistent>) {
        val intent = Intent().putExtra(Parameters.ASSISTENT.toString(), Gson().toJson(assistent))
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun setupRequestAssistent() {
        applicationQueueRequest?.addRequestQueue(RequestGetAssistent())
    }

    /**
     * Home closes without calling setResult, so the caller receives Android's default cancelled
     * result; every item returns false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return false
    }

    /**
     * runOnUiThread keeps view changes on the main thread whichever thread delivers the response.
     * A null or empty result only shows the empty view and leaves any earlier items in place; the
     * skeleton is hidden in both cases.
     */
    private fun setListAssistent(assistents: List<ModelAssistent>?) {
        runOnUiThread {
            if (assistents.isNullOrEmpty()) {
                findViewById<EmptyList>(R.id.item_assistent_empty).visibility = View.VISIBLE
            } else {
                findViewById<EmptyList>(R.id.item_assistent_empty).visibility = View.GONE
                assistentList.clear()
                assistentList.addAll(assistents)
                adapter.notifyDataSetChanged()
            }
            skeleton.showOriginal()
        }
    }

    /**
     * A successful WORK_DAY_ASSISTENT response is parsed and shown, other request types are
     * ignored, and a failure shows an error alert with the server message or a generic fallback
     * text.
     */
    private fun setupQueueRequest() {
        applicationQueueRequest?.apply {
            setOnResponseListener { modelResponseRequest, requestType ->
                when (modelResponseRequest.status) {
                    true -> {
                        when (requestType) {
                            RequestType.WORK_DAY_ASSISTENT -> {
                                val assistent =
                                    RequestGetAssistent.responseRequest(modelResponseRequest.data)
                                setListAssistent(assistent)
                            }
                            else -> {
                            }
                        }
                    }
                    false -> {
                        AlertManager(this@SelectAssistentWorkDay).showAlert(
                            AlertType.ERROR,
                            null,
                            message = modelResponseRequest.msg
                                ?: resources.getString(R.string.algoErradoAconteceu)
                        )
                    }
                }
            }
        }
    }

    /**
     * Stays false until the first pause, so the first onResume does not queue the request a second
     * time after onCreate.
     */
    private var isPaused = false

    override fun onPause() {
        super.onPause()
        // Pending requests are cancelled on every pause; onResume queues the assistant request
        // again while the list has not come.
        isPaused = true
        applicationQueueRequest?.cancelRequests()
    }

    override fun onResume() {
        super.onResume()
        // A skeleton still on screen means no list has arrived yet; the listener is registered
        // again before the request so the response is handled.
        if (isPaused && skeleton.isSkeleton()) {
            setupQueueRequest()
            setupRequestAssistent()
        }
        isPaused = false
    }

}
