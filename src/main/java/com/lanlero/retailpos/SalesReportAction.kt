/*
 * Shows at most 50 of the given receipts in a dialog, labelled by receipt number and formatted
 * total, voided ones prefixed; a tap opens that receipt's dialog.
 */
package com.lanlero.retailpos

import android.app.AlertDialog
import org.json.JSONObject

/** Lists the recent receipts included in the selected report range. */
internal class SalesReportAction(
    private val receipts: List<JSONObject>,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        if (receipts.isEmpty()) {
            activity.alert("No receipts in this date range.")
            return
        }
        // Taps index this trimmed list, keeping labels and opened receipts aligned; receipts past
        // the 50th cannot be opened here.
        val shown = receipts.take(50)
        AlertDialog.Builder(activity)
            .setTitle("Recent receipts in range")
            .setItems(
                shown
                    .map { sale ->
                        "${if (sale.optBoolean("voided")) "VOID · " else ""}" +
                            "${sale.getString("receipt")} · ${money(sale.getLong("total"))}"
                    }.toTypedArray(),
            ) { _, index -> activity.receiptDialog(shown[index]) }
            .setNegativeButton("Close", null)
            .show()
    }
}
