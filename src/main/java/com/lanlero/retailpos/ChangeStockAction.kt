/*
 * Callable that passes its captured user, product, quantity change and note to the activity
 * database's changeStock when invoked.
 */
package com.lanlero.retailpos

import org.json.JSONObject

/** Records the stock change in the database. */
internal class ChangeStockAction(
    private val activity: MainActivity,
    private val user: JSONObject,
    private val product: Product,
    private val delta: Int,
    private val note: String,
) : () -> Unit {
    override fun invoke() {
        activity.db.changeStock(user, product, delta, note)
    }
}
