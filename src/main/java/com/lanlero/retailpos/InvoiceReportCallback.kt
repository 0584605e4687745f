/*
 * Builds one page of the invoice report into the given section. The page has a totals header, a
 * swipeable table with one row per invoice, paging buttons and a CSV share button. The invoice
 * list is passed unchanged to the row click handler and the CSV action, so table positions map
 * directly to invoice objects. The paging buttons only change the activity's page counter and
 * re-render.
 */
package com.lanlero.retailpos

import android.widget.LinearLayout
import org.json.JSONObject
import java.math.BigDecimal

internal class InvoiceReportCallback(private val section: LinearLayout, private val activity: MainActivity, private val currentPage: Int) : (JSONObject) -> Unit {
    override fun invoke(result: JSONObject) {
        // Amounts are stored in cents; shown as plain decimals in the table
        fun Long.amount(): String = BigDecimal.valueOf(this, 2).toPlainString()

        val invoices = result.getJSONArray("invoices").objects()
        val count = result.getLong("count")
        val billed = result.getLong("billed")
        val paid = result.getLong("paid")
        section.addView(activity.label("$count invoices · KES", 16f, true))
        section.addView(activity.label("Billed ${money(billed)} · Paid ${money(paid)} · Due ${money(billed - paid)}"))
        section.addView(activity.label("Dates filter invoices by issue date. Payments and balances are current. Swipe for more columns and tap a row for details.", 13f))

        val headers = listOf("Customer", "Invoice", "Issued", "Billed", "Paid", "Due", "Status")
        val rows = invoices.map { invoice ->
            val balance = invoice.getLong("balance")
            // The Invoice column uses the receipt. When the receipt is blank or the literal text
            // null, it falls back to the first twelve characters of the id, uppercased.
            listOf(
                invoice.getString("name"),
                invoice.optString("receipt").takeUnless { it.isBlank() || it == "null" } ?: invoice.getString("id").take(12).uppercase(),
                invoice.getString("created_at").take(10),
                invoice.getLong("amount").amount(),
                invoice.getLong("paid").amount(),
                balance.amount(),
                when {
                    // The checks run in order. A zero balance reads Paid, even on a zero-amount
                    // invoice. A balance equal to the amount reads Unpaid. Anything else,
                    // including a negative balance, reads Part paid: for example, amount 10000
                    // with balance 4000.
                    balance == 0L -> "Paid"
                    balance == invoice.getLong("amount") -> "Unpaid"
                    else -> "Part paid"
                }
            )
        }
        section.addView(
            ReportTable(activity, headers, 650)
                .apply { showRows(rows, "No invoices found on this page.", select = InvoiceRowClickHandler(invoices, activity)) }
        )

        // Previous shows from page 1 on. Next shows while invoices remain beyond this page. With
        // count 250, page 1 checks 200 < 250 and shows Next, while page 2 checks 300 < 250 and
        // hides it.
        activity.row().let { navigation ->
            if (currentPage > 0) navigation.addView(activity.button("Previous", PreviousPageAction(activity)))
            // Pages hold 100 invoices each
            if ((currentPage + 1L) * 100 < count) navigation.addView(activity.button("Next", NextPageAction(activity)))
            section.addView(navigation)
        }

        // The CSV button appears only when this page has rows.
        if (rows.isNotEmpty()) {
            section.addView(
                activity.button(
                    "Share this page as CSV",
                    ShareCsvAction(activity, headers, rows, invoices)
                )
            )
        }
    }
}
