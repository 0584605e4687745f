/*
 * Turns a fetched payments result for one invoice into a plain-text summary and shows it in a
 * scrollable dialog. The amount paid is the sum of the returned payments, and due is the invoice
 * amount minus that sum. The same paid and due figures feed both the text and the message-customer
 * button. Line items, subtotal and tax appear only when the invoice carries lines_json. Cancel and
 * Share re-render the activity, Back hands control to the caller's callback, and Account payments
 * opens the customer's invoices.
 */
package com.lanlero.retailpos

import android.app.AlertDialog
import android.widget.ScrollView
import org.json.JSONArray
import org.json.JSONObject

internal class InvoiceDetailsCallback(private val invoice: JSONObject, private val activity: MainActivity, private val id: String, private val customer: JSONObject, private val back: () -> Unit) : (JSONObject) -> Unit {
    override fun invoke(result: JSONObject) {
        val payments = result.getJSONArray("payments").objects()
        val amount = invoice.getLong("amount")
        val paid = payments.sumOf { it.getLong("amount") }
        // Due can go negative when payments exceed the invoice. For example, an amount of 5000
        // with payments of 3000 and 2500 gives 5500 paid and -500 due.
        val due = amount - paid
        val message = buildString {
            appendLine("Invoice ${id.uppercase()}")
            appendLine(customer.getString("name"))
            appendLine(invoice.getString("created_at").take(10))
            appendLine(invoice.getString("description"))
            if (!invoice.isNull("lines_json")) {
                JSONArray(invoice.getString("lines_json")).objects().forEach {
                    // Each line total is price times quantity. For example, a price of 250 with a
                    // qty of 3 shows money(750).
                    appendLine("${it.getString("name")} × ${it.getInt("qty")} · ${money(it.getLong("price") * it.getInt("qty"))}")
                }
                appendLine("Subtotal ${money(invoice.getLong("subtotal"))}")
                appendLine("Tax ${money(invoice.getLong("tax"))}")
            }
            appendLine()
            appendLine("Total ${money(amount)}")
            appendLine("Paid ${money(paid)}")
            appendLine("Amount due ${money(due)}")
            // The Payments heading is added only when at least one payment exists, so an unpaid
            // invoice ends at Amount due.
            if (payments.isNotEmpty()) appendLine("\nPayments")
            payments.forEach { appendLine("${it.getString("created_at").take(10)} · ${money(it.getLong("amount"))} · ${it.getString("method")} · ${it.getString("staff_name")}") }
        }
        val content = activity.column().apply {
            setPadding(activity.dp(18), activity.dp(8), activity.dp(18), activity.dp(12))
            addView(activity.button("Message customer", MessageCustomerAction(activity, customer, invoice, paid, due)))
            addView(activity.label(message))
        }
        AlertDialog.Builder(activity).setTitle("Invoice details")
            .setView(ScrollView(activity).apply { addView(content) })
            .setNegativeButton("Back") { _, _ -> back() }
            .setNeutralButton("Share") { _, _ -> activity.render(); activity.share(message) }
            .setOnCancelListener { activity.render() }
            .setPositiveButton("Account payments") { _, _ -> activity.showInvoices(customer) }
            .show()
    }
}
