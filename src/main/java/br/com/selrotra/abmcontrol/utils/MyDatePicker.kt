package br.com.selrotra.abmcontrol.utils

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context

import br.com.selrotra.abmcontrol.ui.dialog.RangeTimePickerDialog

import java.util.Calendar

/**
 * Shows a date picker as soon as it is built, then a time picker, and calls callback with the
 * chosen moment in epoch seconds. Nothing earlier than now can be picked: past days are disabled
 * and, for today, the time picker refuses a time before the current one. Cancelling either dialog
 * never calls callback.
 */
class MyDatePicker(
    private val context: Context,
    private val callback: (Long) -> Unit
) {

    private val calendar: Calendar = Calendar.getInstance()

    init {
        DatePickerDialog(
            context,
            { _, year, month, dayOfMonth ->
                calendar.set(year, month, dayOfMonth)
                showTimePicker()
            },
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH]
        ).apply {
            datePicker.minDate = calendar.timeInMillis
        }.show()
    }

    private fun showTimePicker() {
        val now = Calendar.getInstance()
        val hour = now[Calendar.HOUR_OF_DAY]
        val minute = now[Calendar.MINUTE]

        val onTimeSet = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minuteOfHour ->
            calendar[Calendar.HOUR_OF_DAY] = hourOfDay
            calendar[Calendar.MINUTE] = minuteOfHour
            calendar[Calendar.SECOND] = 0
            callback(calendar.timeInMillis / 1000)
        }
        val isToday = calendar[Calendar.YEAR] == now[Calendar.YEAR] &&
                calendar[Calendar.DAY_OF_YEAR] == now[Calendar.DAY_OF_YEAR]

        RangeTimePickerDialog(context, hour, minute, true, onTimeSet).apply {
            if (isToday) setMin(hour, minute)
        }.show()
    }
}
