/*
 * Shows an alert on the given activity through the Alerter library, choosing its icon and
 * background color from the alert type and falling back to a default title when none is given.
 */
package br.com.selrotra.abmcontrol.ui.alert

import android.app.Activity
import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.constant.AlertType
import com.tapadoo.alerter.Alerter

class AlertManager(
    private val activity: Activity
) {

    fun showAlert(alertType : AlertType, title: String? = null, message: String) {

        // Info icon and color are the defaults, and only SUCCESS and ERROR replace them, so any
        // other AlertType shows as an info alert.
        var icon = R.drawable.ic_info
        var color = R.color.colorInfo

        when (alertType) {
            AlertType.SUCCESS -> {
                color = R.color.colorSuccess
                icon = R.drawable.ic_success
            }

            AlertType.ERROR -> {
                color = R.color.colorError
                icon = R.drawable.ic_error
            }

            else -> {
            }
        }
        // A null or blank title becomes "Atenção", and the title and text share one style
        // resource.
        Alerter.create(activity)
            .setTitle(title.takeUnless { it.isNullOrBlank() } ?: "Atenção")
            .setText(message)
            .setBackgroundColorRes(color)
            .setTitleAppearance(R.style.AlertaCustomTapadoo)
            .setTextAppearance(R.style.AlertaCustomTapadoo)
            .setIcon(icon)
            .show()
    }

}
