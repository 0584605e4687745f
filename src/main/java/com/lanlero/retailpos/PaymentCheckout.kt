package com.lanlero.retailpos

import org.json.JSONObject

/** Records the sale in the store and returns its receipt. */
internal class PaymentCheckout(
    private val activity: MainActivity,
    private val u: JSONObject,
    private val items: Map<String, Int>,
    private val payment: String,
    private val received: Long,
    private val mailTo: String,
    private val off: Discount?,
) : () -> JSONObject {
    /**
     * One store call with the captured sale details; its result is returned unchanged as the
     * receipt.
     */
    override fun invoke(): JSONObject =
        activity.db.checkout(u, items, payment, received, mailTo, off)
}
