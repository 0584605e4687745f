/*
 * Binds a customer into a no-argument action that shows their invoices.
 */
package com.lanlero.retailpos

import org.json.JSONObject

internal class ShowInvoicesAction(
    private val activity: MainActivity,
    private val customer: JSONObject,
) : () -> Unit {
    override fun invoke() = activity.showInvoices(customer)
}
