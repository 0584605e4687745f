/*
 * Saves a shop name typed into a dialog: only a trimmed name of 1 to 80 characters is sent to the
 * server.
 */
package com.lanlero.retailpos

import android.app.AlertDialog
import android.widget.EditText
import org.json.JSONObject

// Validate-then-dismiss: bad names keep the dialog open instead of vanishing
// with the error.

internal class ShopNameSaver(
    private val nameInput: EditText,
    private val activity: MainActivity,
) : (String, AlertDialog) -> Unit {
    override fun invoke(title: String, dialog: AlertDialog) {
        val typedName = nameInput.text.toString().trim()
        if (typedName.isEmpty() || typedName.length > 80) {
            // Setting the error, without dismissing, keeps the dialog open for correction.
            nameInput.error = "Enter a name of 1 to 80 characters"
        } else {
            val session = activity.connection.token(activity.connection.currentId)
            activity.task({ activity.connection.request("/api/shop", session, JSONObject().put("name", typedName)) }) { result ->
                activity.connection.shopName = result.getString("name")
                dialog.dismiss()
                activity.render()
            }
        }
    }
}
