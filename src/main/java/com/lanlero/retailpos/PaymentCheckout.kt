package com.lanlero.retailpos

import org.json.JSONObject

/** Records the sale in the store and returns its receipt. */
internal class PaymentCheckout(
    private val activity: MainActivity,
    private val user: JSONObject,
    private val items: Map<String, Int>,
    private val payment: String,
    private val received: Long,
    private val mailTo: String,
    private val discount: Discount?,
) : () -> JSONObject {
    /**
     * One store call with the captured sale details; its result is returned unchanged as the
     * receipt.
     */
    override fun invoke(): JSONObject =
        activity.db.checkout(user, items, payment, received, mailTo, discount)
}
