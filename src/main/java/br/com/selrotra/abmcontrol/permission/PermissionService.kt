/*
 * Asks Android for a batch of runtime permissions on behalf of the held activity, tagging the
 * request with the code given at construction.
 */
package br.com.selrotra.abmcontrol.permission

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

class PermissionService(val activity: AppCompatActivity, val keyMyPermissionsList : Int) {


    fun verifyPermissions(permissions : Array<String>) {
        // An empty array sends no request, so the activity gets no result callback for that code.
        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, permissions, keyMyPermissionsList)
        }
    }

}
