// Stand-in for the OneSignal push SDK (com.onesignal). The SDK is served, but the push service it
// registers with cannot be reached here, so this plain stand-in takes its place. It holds only what
// HomeActivity calls: the subscription state, whose push user id is a random UUID made once per
// process, so the id registered with the server stays the same while the app runs.
package com.onesignal

import org.json.JSONObject

import java.util.UUID

object OneSignal {

    private val userId = UUID.randomUUID().toString()

    fun getPermissionSubscriptionState() = PermissionSubscriptionState(userId)

    class PermissionSubscriptionState(private val userId: String) {

        /**
         * Shaped as {"subscriptionStatus": {"userId": "..."}}.
         */
        fun toJSONObject(): JSONObject =
            JSONObject().put("subscriptionStatus", JSONObject().put("userId", userId))
    }
}
