/*
 * Applies a typed report date range only after activity.bounds accepts it, then resets the invoice
 * report to its first page and re-renders.
 */
package com.lanlero.retailpos

import android.widget.EditText

/** Validates the entered date range, applies it and re-renders the reports. */
internal class ReportsRangeAction(
    private val from: EditText,
    private val to: EditText,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        try {
            val start = from.text.toString().trim()
            val end = to.text.toString().trim()
            // If bounds throws, the stored dates stay unchanged and the alert is shown.
            activity.bounds(start, end)
            activity.fromDate = start
            activity.toDate = end
            activity.invoiceReportPage = 0
            activity.render()
        } catch (error: Exception) {
            activity.alert("Enter a valid date range in YYYY-MM-DD format.")
        }
    }
}
