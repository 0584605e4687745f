/*
 * Fetches the current approvals list through connection.superAdmin as a no-argument function that
 * returns JSON.
 */
package com.lanlero.retailpos

import org.json.JSONObject

internal class ApprovalsDialogRefresh(
    private val activity: MainActivity,
    private val directory: String,
    private val secret: String
) : () -> JSONObject {

    override fun invoke(): JSONObject {
        return activity.connection.superAdmin(directory, secret)
    }
}
