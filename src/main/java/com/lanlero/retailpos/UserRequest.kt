package com.lanlero.retailpos

import org.json.JSONObject

internal class UserRequest(
    private val activity: MainActivity,
    private val u: JSONObject,
    private val p: JSONObject,
) : () -> JSONObject {
    override fun invoke(): JSONObject {
        // The token is built from u's id, and p is sent as the payload.
        return activity.connection.request("/api/users", activity.connection.token(u.getString("id")), p)
    }
}
