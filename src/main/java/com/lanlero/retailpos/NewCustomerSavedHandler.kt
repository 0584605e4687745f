package com.lanlero.retailpos

import android.app.AlertDialog

import org.json.JSONObject

/** What to do once the customer is saved: close the sheet and run the follow-up. */
internal class NewCustomerSavedHandler(
    private val dialog: AlertDialog,
    private val afterSave: () -> Unit,
) : (JSONObject) -> Unit {
    /**
     * The created record is not read; the sheet is closed first, so afterSave runs with it already
     * dismissed.
     */
    override fun invoke(created: JSONObject) {
        dialog.dismiss()
        afterSave()
    }
}
