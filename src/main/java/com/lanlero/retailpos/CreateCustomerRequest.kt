/*
 * Posts the given JSON payload to the billing customers endpoint through the activity when
 * invoked.
 */
package com.lanlero.retailpos

import org.json.JSONObject

internal class CreateCustomerRequest(private val activity: MainActivity, private val payload: JSONObject) : () -> JSONObject {
    override fun invoke(): JSONObject {
        return activity.billingRequest("customers", payload)
    }
}
