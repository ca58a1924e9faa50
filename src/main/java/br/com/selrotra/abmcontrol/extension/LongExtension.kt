/*
 * Turns Unix timestamps in seconds into display strings using the default time zone; each function
 * multiplies by 1000 to get Date's milliseconds and returns the exception text instead of
 * throwing.
 */
package br.com.selrotra.abmcontrol.extension

import android.content.Context

import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.utils.getCurrentTimestamp

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

fun Long.formateTimestampForDate(): String {
    return try {
        SimpleDateFormat("dd/MM/yyyy").format(Date(this*1000))
    } catch (e: Exception) {
        e.toString()
    }
}

fun Long.formateTimestampForHour(): String {
    return try {
        SimpleDateFormat("HH:mm").format(Date(this*1000))
    } catch (e: Exception) {
        e.toString()
    }
}

fun Long.formateTimestampForDateHour(): String {
    return try {
        SimpleDateFormat("dd/MM/yyyy HH:mm").format(Date(this*1000))
    } catch (e: Exception) {
        e.toString()
    }
}

/**
 * Picks a label for a message time by comparing only the day-of-month digits with today and
 * yesterday, plus a 172800-second (48-hour) window so the same day number from an earlier month
 * does not match.
 */
fun Long.formatTimestampForState(context: Context): String {
    return try {

        val currentTimestamp = getCurrentTimestamp()
        val sdfDay = SimpleDateFormat("dd")
        val sdfDate = SimpleDateFormat("dd/MM/yyyy")
        val sdfHour = SimpleDateFormat("HH:mm")
        val currentDate = Date(currentTimestamp * 1000)
        val messageDate = Date(this * 1000)
        val calendar = Calendar.getInstance()
        calendar.time = currentDate
        calendar.add(Calendar.DAY_OF_MONTH, -1)
        val yesterday = sdfDay.format(calendar.time)
        val messageDay = sdfDay.format(messageDate)
        val currentDay = sdfDay.format(currentDate)

        // Example: now is day 10 at 09:00; a message from day 10 shows its HH:mm, one from day 9
        // at 22:00 shows the ontem string, and older ones show dd/MM/yyyy.
        if (currentDay == messageDay && currentTimestamp < (172800 + this)) {
            sdfHour.format(messageDate)
        } else if (yesterday == messageDay && currentTimestamp < (this + 172800)) {
            context.resources.getString(R.string.ontem)
        } else {
            sdfDate.format(messageDate)
        }
    } catch (e: Exception) {
        e.toString()
    }
}
