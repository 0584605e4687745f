package com.lanlero.retailpos

import org.json.JSONObject

/** Starts a fresh operator session and queues a sync. */
internal class SignInResultAction(
    private val activity: MainActivity,
) : (JSONObject) -> Unit {
    override fun invoke(signed: JSONObject) {
        // The cart is cleared so no items carry over from the previous session.
        activity.user = signed
        activity.cart.clear()
        activity.tab = "Sell"
        activity.render()
        Sync.enqueue(activity)
    }
}
