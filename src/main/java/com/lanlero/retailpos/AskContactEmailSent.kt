/*
 * Closes the contact dialog once the receipt email request returns, then shows a long toast that
 * names the address, ignoring the response.
 */
package com.lanlero.retailpos

import android.app.AlertDialog
import android.widget.Toast
import org.json.JSONObject

internal class AskContactEmailSent(
    private val dialog: AlertDialog,
    private val activity: MainActivity,
    private val value: String
) : (JSONObject) -> Unit {

    override fun invoke(it: JSONObject) {
        dialog.dismiss()
        Toast.makeText(activity, "Receipt emailed to $value", Toast.LENGTH_LONG).show()
    }
}
