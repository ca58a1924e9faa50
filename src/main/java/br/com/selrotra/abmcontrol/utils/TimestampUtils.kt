package br.com.selrotra.abmcontrol.utils

/**
 * Current time in epoch seconds, the unit the server and the stored models use.
 */
fun getCurrentTimestamp(): Long = System.currentTimeMillis() / 1000
