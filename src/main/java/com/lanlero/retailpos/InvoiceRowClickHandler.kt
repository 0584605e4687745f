/*
 * Handles a tap on an invoice report row. It picks the invoice by row position and builds a
 * minimal customer from the summary, where a missing phone or email becomes an empty string. It
 * then runs the invoice request through the activity's task with the response handler.
 */
package com.lanlero.retailpos

import org.json.JSONObject

internal class InvoiceRowClickHandler(private val invoices: List<JSONObject>, private val activity: MainActivity) : (Int) -> Unit {
    override fun invoke(position: Int) {
        val summary = invoices[position]
        val id = summary.getString("id")
        val customer = JSONObject().put("id", summary.getString("customer_id"))
            .put("name", summary.getString("name")).put("phone", summary.optString("phone"))
            .put("email", summary.optString("email"))
        activity.task(InvoiceRequest(activity, id), InvoiceResponseHandler(activity, customer))
    }
}
