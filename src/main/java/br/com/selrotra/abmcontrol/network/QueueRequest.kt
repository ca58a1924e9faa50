/*
 * Runs ModelRequests one after another through ServiceExecutionerRequest, keeping a FIFO list and
 * an isRunningRequest flag. addRequestQueue starts the chain only when nothing is running. Each
 * completion forwards the response to the listener and then moves on to the next item, or clears
 * the flag and closes the loading dialog when the list is empty.
 */
package br.com.selrotra.abmcontrol.network

import android.app.Activity
import android.content.Context

import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.model.ModelResponseRequest
import br.com.selrotra.abmcontrol.network.service.ServiceExecutionerRequest
import br.com.selrotra.abmcontrol.ui.dialog.LoadingDialog

class QueueRequest(private val context: Context) {

    private var delegate: ((ModelResponseRequest, RequestType) -> Unit)? = null
    private var quantityRequestActionPending: ((Int) -> Unit)? = null
    private val listRequest: MutableList<ModelRequest> = mutableListOf()
    private val serviceExecutionerRequest = ServiceExecutionerRequest(context)
    private var isRunningRequest: Boolean = false
    private var loading: LoadingDialog? = null

    /**
     * A request added while another runs is picked up by next() when the current one completes.
     */
    fun addRequestQueue(request: ModelRequest){
        listRequest.add(request)

        if (!isRunningRequest) start()
    }

    fun setOnResponseListener(delegate: (ModelResponseRequest, RequestType) -> Unit){
        this.delegate = delegate
    }

    fun setOnQuantityRequestPending(quantityRequestActionPending: ((Int) -> Unit)?){
        this.quantityRequestActionPending = quantityRequestActionPending
    }

    /**
     * The request already being sent still completes and is reported to the listener.
     */
    fun cancelRequests(){
        listRequest.clear()
    }

    private fun start(){
        if (getSizeList() > 0){
            isRunningRequest = true
            executeRequest(getFirstItemListAndRemove())
        }
    }

    private fun executeRequest(modelRequest: ModelRequest){

        serviceExecutionerRequest.init(modelRequest, quantityRequestActionPending) { modelResponseRequest, requestType ->

            delegate?.invoke(modelResponseRequest, requestType)

            // A failure with no message drops all queued requests; failures that have a message
            // let the queue go on.
            if (!modelResponseRequest.status) {
                if (modelResponseRequest.msg == null){
                    listRequest.clear()
                }
            }

            next()
        }

    }

    private fun next(){
        if(haveNext()){
            start()
        } else{
            isRunningRequest = false
            dissmissLoading()
        }
    }

    private fun haveNext(): Boolean {
        return listRequest.size > 0
    }

    fun getSizeList(): Int{
        return listRequest.size
    }

    /**
     * The list must not be empty: removeAt(0) throws on an empty list.
     */
    fun getFirstItemListAndRemove(): ModelRequest{
        return listRequest.removeAt(0)
    }

    /**
     * The dialog is dismissed only when the queue runs empty, so it should be shown before
     * requests are added.
     */
    fun showLoading(activity: Activity){
        loading = LoadingDialog(activity)
        loading?.show()
    }

    private fun dissmissLoading(){
        loading?.dismiss()
    }
}
