/*
 * Handles the outcome of a discount approval request: success stores the discount on the activity
 * and closes the dialog, while failure clears the admin password and alerts a reason picked by
 * error type.
 */
package com.lanlero.retailpos

import android.app.AlertDialog
import android.widget.EditText
import android.widget.Toast
import java.io.IOException
import org.json.JSONObject

// approved → attach the discount and carry on; wrong password or no network
// → say why and stay on the discount screen to try again.

internal class DiscountApprovalCallback(
    private val activity: MainActivity,
    private val off: Long?,
    private val why: String,
    private val dialog: AlertDialog,
    private val adminPassword: EditText,
) : (Result<JSONObject>) -> Unit {
    override fun invoke(result: Result<JSONObject>) {
        result.onSuccess {
            // The !! throws if off is null, and a null approvalId in the response becomes a null
            // field on the Discount.
            activity.discount.value = Discount(off!!, why, if (it.isNull("approvalId")) null else it.getString("approvalId"), it.getString("approvedBy"))
            dialog.dismiss()
            activity.checkoutPanel?.refresh()
            Toast.makeText(activity, "Discount approved by ${it.getString("approvedBy")}", Toast.LENGTH_LONG).show()
        }.onFailure {
            // The dialog is not dismissed on failure, so the emptied password field is ready for
            // another attempt.
            adminPassword.setText("")
            activity.alert(when {
                // A 404 is read as the server lacking discount support, not as a rejected
                // password.
                it is ApiException && it.code == 404 -> "This shop's server doesn't support discounts yet."
                it is ApiException -> it.message ?: "Approval failed"
                it is IOException -> "No internet. Discount approval needs a connection. Connect and try again."
                else -> it.message ?: "Approval failed"
            })
        }
    }
}
