/*
 * Binds a customer, an invoice and the paid and due amounts into a no-argument action that
 * composes the invoice message.
 */
package com.lanlero.retailpos

import org.json.JSONObject

internal class ComposeInvoiceMessageAction(
    private val activity: MainActivity,
    private val customer: JSONObject,
    private val invoice: JSONObject,
    private val paid: Long,
    private val due: Long,
) : () -> Unit {
    override fun invoke() = activity.composeInvoiceMessage(customer, invoice, paid, due)
}
