/*
 * Asks the server to email a sale's receipt to the given address, sending the sale id, the address
 * and the device's default time zone id.
 */
package com.lanlero.retailpos

import java.util.TimeZone
import org.json.JSONObject

internal class AskContactEmailRequest(
    private val activity: MainActivity,
    private val session: String,
    private val sale: JSONObject,
    private val value: String
) : () -> JSONObject {

    override fun invoke(): JSONObject {
        // The time zone is read when invoke runs, not when the object is constructed.
        return activity.connection.request(
            "/api/receipts/email",
            session,
            JSONObject()
                .put("saleId", sale.getString("id"))
                .put("email", value)
                .put("timeZone", TimeZone.getDefault().id)
        )
    }
}
