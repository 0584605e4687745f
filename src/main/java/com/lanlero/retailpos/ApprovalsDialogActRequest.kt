/*
 * Supplies an approval update as a no-argument JSON function that uses the given directory and
 * secret for both calls.
 */
package com.lanlero.retailpos

import org.json.JSONObject

internal class ApprovalsDialogActRequest(
    private val activity: MainActivity,
    private val directory: String,
    private val secret: String,
    private val body: JSONObject
) : () -> JSONObject {

    // Sends the decision, then reloads the current approvals.
    override fun invoke(): JSONObject {
        // This call's response is discarded, and the caller gets only the list from the second
        // call.
        activity.connection.superAdmin(directory, secret, body)
        return activity.connection.superAdmin(directory, secret)
    }
}
