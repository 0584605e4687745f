/*
 * Handles the SMS permission result: if granted, it texts the sale's receipt to the phone through
 * askContactSend; otherwise it only shows an alert and does not dismiss the dialog.
 */
package com.lanlero.retailpos

import android.app.AlertDialog
import org.json.JSONObject

internal class AskContactSmsPermission(
    private val activity: MainActivity,
    private val dialog: AlertDialog,
    private val sale: JSONObject,
    private val phone: String
) : (Boolean) -> Unit {

    override fun invoke(granted: Boolean) {
        if (granted) {
            MainActivity.askContactSend(dialog, activity, sale, phone)
        } else {
            activity.alert("SMS permission was not allowed, so the receipt was not texted.")
        }
    }
}
