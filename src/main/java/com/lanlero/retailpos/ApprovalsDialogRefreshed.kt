/*
 * Receives a refreshed approvals list and opens the approvals dialog with it, keeping the same
 * directory and secret.
 */
package com.lanlero.retailpos

import org.json.JSONObject

internal class ApprovalsDialogRefreshed(
    private val activity: MainActivity,
    private val directory: String,
    private val secret: String
) : (JSONObject) -> Unit {

    override fun invoke(fresh: JSONObject) {
        activity.approvalsDialog(directory, secret, fresh)
    }
}
