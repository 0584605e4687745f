package com.lanlero.retailpos

import android.app.AlertDialog
import org.json.JSONObject

/** Closes the account view and opens the selected invoice's details. */
internal class InvoiceDetailsAction(
    private val dialog: AlertDialog,
    private val activity: MainActivity,
    private val customer: JSONObject,
    private val invoice: JSONObject,
) : () -> Unit {
    override fun invoke() {
        // The account view closes before the details open, using the captured customer and
        // invoice.
        dialog.dismiss()
        activity.invoiceDetails(customer, invoice)
    }
}
