/*
 * Voids a sale on the server, then marks the local sale voided.
 */
package com.lanlero.retailpos

import org.json.JSONObject

internal class VoidSaleRequest(
    private val activity: MainActivity,
    private val session: String,
    private val request: JSONObject,
    private val saleId: String,
) : () -> Unit {
    override fun invoke() {
        val audit = activity.connection.request("/api/sales/void", session, request)
        // Runs only if the request returns, and stores the server's reason and time rather than
        // local values.
        activity.db.markSaleVoided(saleId, audit.getString("reason"), audit.getString("created_at"))
    }
}
