/*
 * Pulls the invoice object out of a fetched response and opens the activity's invoice details for
 * the customer, with a re-render as the back step.
 */
package com.lanlero.retailpos

import org.json.JSONObject

internal class InvoiceResponseHandler(private val activity: MainActivity, private val customer: JSONObject) : (JSONObject) -> Unit {
    override fun invoke(response: JSONObject) {
        activity.invoiceDetails(customer, response.getJSONObject("invoice"), RenderAction(activity))
    }
}
