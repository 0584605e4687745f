/*
 * Wraps an "account-payment" billing request as a no-argument function that returns the activity's
 * JSON response.
 */
package com.lanlero.retailpos

import org.json.JSONObject

internal class AccountPaymentRequest(
    private val activity: MainActivity,
    private val payload: JSONObject
) : () -> JSONObject {

    override fun invoke(): JSONObject {
        return activity.billingRequest("account-payment", payload)
    }
}
