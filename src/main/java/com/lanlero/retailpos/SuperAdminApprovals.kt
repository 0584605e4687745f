/*
 * Handles a super-admin reply by closing the waiting dialog and opening the approvals dialog with
 * the same directory and secret.
 */
package com.lanlero.retailpos

import android.app.AlertDialog
import org.json.JSONObject

internal class SuperAdminApprovals(
    private val dialog: AlertDialog,
    private val activity: MainActivity,
    private val directory: String,
    private val secret: String,
) : (JSONObject) -> Unit {
    override fun invoke(list: JSONObject) {
        dialog.dismiss()
        activity.approvalsDialog(directory, secret, list)
    }
}
