/*
 * After a user save, clears the password field, closes the dialog and redraws; the result JSON is
 * never read.
 */
package com.lanlero.retailpos

import android.app.AlertDialog
import android.widget.EditText
import org.json.JSONObject

internal class UserSaved(
    private val pass: EditText,
    private val dialog: AlertDialog,
    private val activity: MainActivity,
    private val old: JSONObject?,
    private val isActive: Boolean,
    private val fullName: String,
    private val login: String,
    private val initialPassword: String,
) : (JSONObject) -> Unit {
    override fun invoke(result: JSONObject) {
        pass.text.clear()
        dialog.dismiss()
        activity.render()
        // Only a new account that is active gets its login shared; edits and inactive new accounts
        // skip it.
        if (old == null && isActive) {
            activity.shareNewStaffLogin(fullName, login, initialPassword)
        }
    }
}
