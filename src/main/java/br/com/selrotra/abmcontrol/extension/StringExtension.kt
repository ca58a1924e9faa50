/*
 * String helpers that reformat a datetime, render a seconds timestamp and strip accents.
 */
package br.com.selrotra.abmcontrol.extension

import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date

fun String.formateDateFull(mask: String): String {
    val formatDefault = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val formatConverted = SimpleDateFormat(mask)

    // The input must match yyyy-MM-dd HH:mm:ss; a mismatch throws ParseException, which is not
    // caught here.
    val dateFormated = formatDefault.parse(this)
    return formatConverted.format(dateFormated)
}

fun String.formateTimestampForDate(): String {
    return try {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val timestamp = this.toLong() * 1000

        sdf.format(Date(timestamp))
    } catch (e: Exception) {
        e.toString()
    }
}

/**
 * NFD splits each accented letter into a base letter plus combining marks, and the regex then
 * deletes the marks: "ação" becomes "acao".
 */
fun String.removeAccent(): String{
    return Normalizer.normalize(this, Normalizer.Form.NFD)
        .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(),"")
}
