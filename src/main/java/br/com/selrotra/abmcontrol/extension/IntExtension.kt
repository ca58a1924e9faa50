/*
 * Appends unit suffixes to integers, e.g. 80 becomes "80km/h".
 */
package br.com.selrotra.abmcontrol.extension

fun Int.toVelocity(): String {
    return "${this}km/h"
}

fun Int.toPercentage(): String {
    return "${this}%"
}
