package com.lanlero.retailpos

import org.json.JSONObject

/** Sends the new invoice through the billing "invoices" request. */
internal class NewInvoiceRequest(
    private val activity: MainActivity,
    private val payload: JSONObject,
) : () -> JSONObject {
    /**
     * Returns the billingRequest reply for "invoices" unchanged.
     */
    override fun invoke(): JSONObject = activity.billingRequest("invoices", payload)
}
