package com.lanlero.retailpos

import android.app.AlertDialog
import android.widget.CheckBox

import org.json.JSONObject

/** What to do with the saved sale: close the sheet, offer the receipt, print or share if asked. */
internal class PaymentReceiptDone(
    private val dialog: AlertDialog,
    private val activity: MainActivity,
    private val smsTo: String?,
    private val textIt: Boolean,
    private val mailTo: String,
    private val printIt: CheckBox,
    private val pdf: CheckBox,
) : (JSONObject) -> Unit {
    override fun invoke(receipt: JSONObject) {
        dialog.dismiss()
        // Cart and discount are reset before render, so the redrawn till starts empty for the next
        // sale.
        activity.cart.clear()
        activity.discount.value = null
        Sync.enqueue(activity)
        activity.render()

        // Text the receipt to the phone number given, when it was asked for.
        val notes = mutableListOf<String>()
        // A null smsTo adds no note at all. When textIt is false, a note replaces the text
        // message.
        if (smsTo != null) {
            notes.add(
                if (textIt) activity.textReceipt(receipt, smsTo)
                else "Receipt not texted: SMS permission was not allowed."
            )
        }
        // An empty mailTo adds no note. With no notes, receiptDialog gets null rather than an
        // empty string.
        if (mailTo.isNotEmpty()) {
            notes.add("Receipt will be emailed to $mailTo when this sale syncs.")
        }

        // Show the receipt, then print or share it as asked.
        activity.receiptDialog(receipt, notes.joinToString("\n").ifEmpty { null })
        // The print choice is saved as the next default even when it is unchecked.
        activity.printPrefs.edit().putBoolean("auto", printIt.isChecked).apply()
        if (printIt.isChecked) {
            activity.printReceipt(receipt)
        }
        if (pdf.isChecked) {
            activity.sharePdf(receipt)
        }
    }
}
