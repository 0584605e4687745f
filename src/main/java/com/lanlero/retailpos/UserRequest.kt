package com.lanlero.retailpos

import org.json.JSONObject

internal class UserRequest(
    private val activity: MainActivity,
    private val user: JSONObject,
    private val payload: JSONObject,
) : () -> JSONObject {
    override fun invoke(): JSONObject {
        // The token is built from user's id, and payload is sent as the payload.
        return activity.connection.request("/api/users", activity.connection.token(user.getString("id")), payload)
    }
}
