package com.lanlero.retailpos

import org.json.JSONObject

internal class SuperAdminRequest(
    private val activity: MainActivity,
    private val directory: String,
    private val secret: String,
) : () -> JSONObject {
    override fun invoke(): JSONObject {
        // Passes the directory and secret straight to connection.superAdmin and returns its JSON
        // unchanged.
        return activity.connection.superAdmin(directory, secret)
    }
}
