package br.com.selrotra.abmcontrol.extension

import android.content.Context

import br.com.selrotra.abmcontrol.network.QueueRequest

/**
 * Stays null until queueRequestInit runs.
 */
var applicationQueueRequest: QueueRequest? = null

@JvmName("applicationQueueRequestOrNull")
fun getApplicationQueueRequest() = applicationQueueRequest

fun queueRequestInit(context: Context){
    applicationQueueRequest = QueueRequest(context)
}
