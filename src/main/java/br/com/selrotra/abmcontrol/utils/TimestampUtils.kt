package br.com.selrotra.abmcontrol.utils

/**
 * Current time in epoch seconds, the unit the server and the stored models use.
 */
fun getCurrentTimestamp(): Long = System.currentTimeMillis() / 1000

/**
 * Read again on every access, so two reads can differ by a second. The getter gets its own JVM
 * name because getCurrentTimestamp above already takes the default one.
 */
val currentTimestamp: Long
    @JvmName("currentTimestamp")
    get() = getCurrentTimestamp()
