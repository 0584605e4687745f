package com.lanlero.retailpos

import org.json.JSONObject

/** Sends the business registration through the connection. */
internal class RegisterBusinessRequest(
    private val activity: MainActivity,
    private val directory: String,
    private val registration: JSONObject,
) : () -> JSONObject {
    /**
     * The directory and registration go to the connection as given; its reply is returned
     * unchanged.
     */
    override fun invoke(): JSONObject =
        activity.connection.registerBusiness(directory, registration)
}
