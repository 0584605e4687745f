/*
 * Adapts a permission answer to paymentDialogComplete. Every sale detail taken from the payment
 * sheet is held until the Boolean arrives. Then all of them are passed on in the same order, with
 * the answer added last.
 */
package com.lanlero.retailpos

import android.app.AlertDialog
import android.widget.CheckBox

import org.json.JSONObject

/** Completes the sale once the permission answer arrives. */
internal class PaymentApprovalCallback(
    private val activity: MainActivity,
    private val user: JSONObject,
    private val items: Map<String, Int>,
    private val payment: String,
    private val received: Long,
    private val mailTo: String,
    private val discount: Discount?,
    private val dialog: AlertDialog,
    private val smsTo: String?,
    private val printIt: CheckBox,
    private val pdf: CheckBox,
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        // Granted and refused answers both reach paymentDialogComplete, so nothing is decided
        // here.
        paymentDialogComplete(
            activity,
            user,
            items,
            payment,
            received,
            mailTo,
            discount,
            dialog,
            smsTo,
            printIt,
            pdf,
            granted,
        )
    }
}
