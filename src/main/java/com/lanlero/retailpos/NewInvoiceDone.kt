package com.lanlero.retailpos

import android.app.AlertDialog

import org.json.JSONObject

/** What to do once the invoice is saved: close the sheet and reopen the list. */
internal class NewInvoiceDone(
    private val dialog: AlertDialog,
    private val activity: MainActivity,
    private val customer: JSONObject,
) : (JSONObject) -> Unit {
    /**
     * The saved invoice is not read; the list reopens for the customer captured when this was
     * built.
     */
    override fun invoke(saved: JSONObject) {
        dialog.dismiss()
        activity.showInvoices(customer)
    }
}
