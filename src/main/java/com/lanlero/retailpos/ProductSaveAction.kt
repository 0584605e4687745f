package com.lanlero.retailpos

import org.json.JSONObject

/** Saves the product and records any opening stock for a new one. */
internal class ProductSaveAction(
    private val activity: MainActivity,
    private val user: JSONObject,
    private val old: Product?,
    private val sku: String,
    private val name: String,
    private val price: Long,
    private val cost: Long,
    private val tax: Int,
    private val low: Int,
    private val start: Int,
) : () -> Unit {
    override fun invoke() {
        val id = activity.db.saveProduct(user, old, sku, name, price, cost, tax, low)
        // A new product's opening balance is recorded as a stock change.
        if (old == null && start > 0) {
            // Looks up the saved product by the returned id. first throws if products() does not
            // yet include it.
            activity.db.changeStock(user, activity.db.products().first { it.id == id }, start, "Opening stock")
        }
    }
}
