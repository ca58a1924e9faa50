/*
 * Extends the platform time picker dialog so that times earlier than a lower bound are refused.
 * The constructor hooks the dialog's internal TimePicker so every change reaches onTimeChanged.
 * That method either accepts the new time into currentHour and currentMinute, or shows a warning
 * and snaps the picker back to the last accepted time. The dialog title is then refreshed with the
 * accepted time in the locale's short format.
 */
package br.com.selrotra.abmcontrol.ui.dialog

import android.app.TimePickerDialog
import android.content.Context
import android.widget.TimePicker
import android.widget.Toast
import br.com.selrotra.abmcontrol.R
import java.lang.reflect.Field
import java.text.DateFormat
import java.util.Calendar

/**
 * A TimePickerDialog that allows the user to specify the lower limit for the time selected.
 *
 */
class RangeTimePickerDialog(
    context: Context, hour: Int, minute: Int, is24Hour: Boolean, callback:
    TimePickerDialog.OnTimeSetListener
) :
    TimePickerDialog(context, callback, hour, minute, is24Hour) {
    private val calendar: Calendar = Calendar.getInstance()
    private var dateFormat: DateFormat? = null
    /**
     * -1 means no limit: an hour of day is never below or equal to -1, so every time is accepted
     * until setMin is called.
     */
    private var minHour = -1
    private var minMinute = -1
    /**
     * Last accepted time, seeded from the constructor arguments and used to restore the picker
     * after a rejected change.
     */
    private var currentHour = 0
    private var currentMinute = 0
    /**
     * Set time limits
     *
     * @param hour   Lower limit hour
     * @param minute Lower limit minute
     */
    fun setMin(hour: Int, minute: Int) {
        minHour = hour
        minMinute = minute
    }

    public override fun onTimeChanged(view: TimePicker?, hourOfDay: Int, minute: Int) {
        // With a minimum of 08:30, 08:15 fails the minute test and 07:50 fails the hour test,
        // while 08:30 and 09:00 are accepted.
        if (hourOfDay < minHour || hourOfDay == minHour && minute < minMinute) {
            Toast.makeText(context, context.getString(R.string.mensagemHoraMinimaPermitidaViagemANTT), Toast.LENGTH_LONG).show()
        } else {
            currentHour = hourOfDay
            currentMinute = minute
        }
        // Runs in both branches, so a rejected change is overwritten by the last accepted time.
        updateTime(currentHour, currentMinute)
        updateDialogTitle(view, currentHour, currentMinute)
    }
    private fun updateDialogTitle(timePicker: TimePicker?, hour: Int, minute: Int) {
        // With a null picker, the title is left unchanged.
        if (timePicker != null) {
            calendar[Calendar.HOUR_OF_DAY] = hour
            calendar[Calendar.MINUTE] = minute
            setTitle(dateFormat?.format(calendar.time))
        }
    }

    init {
        currentHour = hour
        currentMinute = minute
        dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
        // The dialog's own TimePicker is private, so its listener is replaced through reflection
        val superClass: Class<*>? = this.javaClass.superclass
        val mTimePickerField: Field? = superClass?.getDeclaredField("mTimePicker")
        mTimePickerField?.isAccessible = true
        val mTimePicker: TimePicker = mTimePickerField?.get(this) as TimePicker
        mTimePicker.setOnTimeChangedListener(this)
    }
}
