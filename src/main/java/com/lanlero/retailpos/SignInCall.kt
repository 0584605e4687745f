/*
 * Returns the signed-in user JSON from one of two connection routes, chosen by whether a directory
 * is set.
 */
package com.lanlero.retailpos

import org.json.JSONObject

/** Signs in through the business directory, or directly at the given server address. */
internal class SignInCall(
    private val directory: String,
    private val activity: MainActivity,
    private val business: String,
    private val name: String,
    private val pass: String,
    private val address: String,
) : () -> JSONObject {
    override fun invoke(): JSONObject =
        if (directory.isNotEmpty()) {
            activity.connection.loginThroughDirectory(
                directory,
                business,
                name,
                pass,
                ClearTillAction(activity),
            )
        } else {
            // The connection URL is set before login is called; the directory route leaves it
            // untouched.
            activity.connection.url = address
            activity.connection.login(name, pass)
        }
}
