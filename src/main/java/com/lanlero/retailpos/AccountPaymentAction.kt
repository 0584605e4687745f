package com.lanlero.retailpos

import android.app.AlertDialog
import org.json.JSONObject

/** Dismisses the statement and opens the payment workflow for this account. */
internal class AccountPaymentAction(
    private val dialog: AlertDialog,
    private val activity: MainActivity,
    private val customer: JSONObject,
    private val balanceDue: Long,
) : () -> Unit {
    override fun invoke() {
        // The statement closes before the payment flow starts, and balanceDue is passed as
        // captured.
        dialog.dismiss()
        activity.accountPayment(customer, balanceDue)
    }
}
