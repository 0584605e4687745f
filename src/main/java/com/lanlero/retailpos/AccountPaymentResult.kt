/*
 * Handles a recorded account payment by closing the editor, re-rendering the activity and showing
 * a shareable summary of the allocations and the remaining balance.
 */
package com.lanlero.retailpos

import android.app.AlertDialog
import org.json.JSONObject

internal class AccountPaymentResult(
    private val editor: AlertDialog,
    private val activity: MainActivity,
    private val customer: JSONObject,
    private val received: Long?
) : (JSONObject) -> Unit {

    override fun invoke(result: JSONObject) {
        editor.dismiss()
        val summary = buildString {
            // received must be non-null by this point, because the non-null assertion throws a
            // NullPointerException on null.
            appendLine(customer.getString("name") + " paid " + money(received!!))
            // Each allocation adds one line, so an empty array leaves only the payer line and the
            // balance line.
            for (allocation in result.getJSONArray("allocations").objects()) {
                appendLine(allocation.getString("description") + "  " + money(allocation.getLong("amount")))
            }
            append("Remaining due  " + money(result.getLong("balance")))
        }
        activity.render()
        AlertDialog.Builder(activity)
            .setTitle("Payment recorded")
            .setMessage(summary)
            .setNeutralButton("Share") { _, _ -> activity.share(summary) }
            .setPositiveButton("Done", null)
            .show()
    }
}
