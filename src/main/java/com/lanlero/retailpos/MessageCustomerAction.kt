/*
 * Defers a call to the activity's customer messaging, passing the invoice and the paid and due
 * amounts captured at construction.
 */
package com.lanlero.retailpos

import org.json.JSONObject

internal class MessageCustomerAction(private val activity: MainActivity, private val customer: JSONObject, private val invoice: JSONObject, private val paid: Long, private val due: Long) : () -> Unit {
    override fun invoke() {
        activity.messageCustomer(customer, invoice, paid, due)
    }
}
