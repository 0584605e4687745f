/*
 * Fetches a single invoice by id from the billing invoice endpoint when invoked, returning its
 * JSON.
 */
package com.lanlero.retailpos

import org.json.JSONObject

internal class InvoiceRequest(private val activity: MainActivity, private val id: String) : () -> JSONObject {
    override fun invoke(): JSONObject {
        return activity.billingRequest("invoice?id=" + id)
    }
}
