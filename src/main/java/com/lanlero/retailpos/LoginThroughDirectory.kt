package com.lanlero.retailpos

import org.json.JSONObject

/** Signs in to the newly registered business through the directory. */
internal class LoginThroughDirectory(
    private val activity: MainActivity,
    private val directory: String,
    private val saved: JSONObject,
    private val login: String,
    private val secret: String,
) : () -> JSONObject {
    /**
     * saved must hold a code string, or getString throws. The till clear step is passed along, not
     * run here.
     */
    override fun invoke(): JSONObject = activity.connection.loginThroughDirectory(
        directory, saved.getString("code"), login, secret, ClearTillForNewBusiness(activity),
    )
}
