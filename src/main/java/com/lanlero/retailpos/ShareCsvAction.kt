/*
 * Shares the report table through the activity with an added Invoice ID column. Each id is taken
 * from the invoice at the same index, so rows and invoices must be in the same order.
 */
package com.lanlero.retailpos

import org.json.JSONObject

internal class ShareCsvAction(private val activity: MainActivity, private val headers: List<String>, private val rows: List<List<String>>, private val invoices: List<JSONObject>) : () -> Unit {
    override fun invoke() {
        activity.shareReport(
            headers + "Invoice ID",
            rows.mapIndexed { index, row -> row + invoices[index].getString("id") }
        )
    }
}
