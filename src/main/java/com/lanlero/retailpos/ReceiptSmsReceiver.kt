/*
 * Turns the send result of a texted receipt into a long toast for the user. Receipts.sendSms
 * attaches a PendingIntent to the last SMS part, carrying the package-scoped action and a phone
 * extra, and that broadcast arrives here with the result code the SMS system set.
 */
package com.lanlero.retailpos

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import android.widget.Toast

class ReceiptSmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val expected = context.packageName + ".RECEIPT_SMS_SENT"
        // Drops any broadcast that lacks the package-scoped action sendSms sets.
        if (intent.action != expected) return
        val phone = intent.getStringExtra("phone").orEmpty()
        // Two common radio failures get plain advice, and any other non-OK code is shown as its
        // raw number.
        val message = when (resultCode) {
            Activity.RESULT_OK -> "Receipt texted to $phone"
            SmsManager.RESULT_ERROR_RADIO_OFF -> "Receipt SMS not sent: mobile radio is off (airplane mode?)."
            SmsManager.RESULT_ERROR_NO_SERVICE -> "Receipt SMS not sent: no mobile service. Use Text receipt to try again."
            else -> "Receipt SMS to $phone failed (Android code $resultCode)."
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
