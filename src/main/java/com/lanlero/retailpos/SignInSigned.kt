/*
 * Applies a successful sign-in: the business name and user are stored on the activity, and the
 * till opens on an empty Sell tab. A sync is then queued and the business code is shown.
 */
package com.lanlero.retailpos

import org.json.JSONObject

/** What to do with the signed-in user: remember them, show the till, queue a sync. */
internal class SignInSigned(
    private val activity: MainActivity,
    private val saved: JSONObject,
) : (JSONObject) -> Unit {
    override fun invoke(signed: JSONObject) {
        activity.connection.shopName = saved.getString("name")
        activity.user = signed
        // The cart is emptied before render so the redrawn till holds no earlier items.
        activity.cart.clear()
        activity.tab = "Sell"
        activity.render()
        Sync.enqueue(activity)
        activity.alert(
            "${saved.getString("name")} is registered.\n\n" +
                "Business code: ${saved.getString("code")}\n\n" +
                "Add staff in Settings. They install this same app and sign in " +
                "with the business code and their own username and password."
        )
    }
}
