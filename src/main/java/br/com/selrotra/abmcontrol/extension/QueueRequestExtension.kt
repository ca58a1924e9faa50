/*
 * Keeps one shared QueueRequest in a global; it stays null until queueRequestInit runs, and each
 * later call replaces it.
 */
package br.com.selrotra.abmcontrol.extension

import android.content.Context

import br.com.selrotra.abmcontrol.network.QueueRequest

var applicationQueueRequest: QueueRequest? = null

fun queueRequestInit(context: Context){
    applicationQueueRequest = QueueRequest(context)
}
