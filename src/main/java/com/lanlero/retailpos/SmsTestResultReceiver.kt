/*
 * Takes the sent-status broadcast of the SMS test and shows the outcome in a long toast.
 */
package com.lanlero.retailpos

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import android.widget.Toast

class SmsTestResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts whose action differs from the one sendSmsTest sets are ignored.
        if (intent.action != "${context.packageName}.SMS_TEST_SENT") return
        // resultCode is the code the SMS service set on the broadcast. Codes not listed here are
        // shown as numbers.
        val message = when (resultCode) {
            Activity.RESULT_OK ->
                "Test SMS sent by the phone. Check the receiving device to confirm arrival and sender number."
            SmsManager.RESULT_ERROR_RADIO_OFF -> "Test SMS failed: the mobile radio is off."
            SmsManager.RESULT_ERROR_NO_SERVICE -> "Test SMS failed: the SIM has no service."
            else -> "Test SMS failed (Android code $resultCode)."
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
