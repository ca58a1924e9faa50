/*
 * Formats floats with at most one decimal, truncated toward zero: 23.79 becomes "23.7" and 5.0
 * becomes "5".
 */
package br.com.selrotra.abmcontrol.extension

import java.math.RoundingMode
import java.text.DecimalFormat

fun Float.format(): String {
    val df = DecimalFormat("#.#")
    df.roundingMode = RoundingMode.DOWN
    return df.format(this)
}

fun Float.toTemperature(): String {
    return "${this.format()}˚C"
}
