package com.lanlero.retailpos

import org.json.JSONObject

/** Saves the product and records any opening stock for a new one. */
internal class ProductSaveAction(
    private val activity: MainActivity,
    private val u: JSONObject,
    private val p: Product?,
    private val a: String,
    private val b: String,
    private val c: Long,
    private val d: Long,
    private val t: Int,
    private val l: Int,
    private val start: Int,
) : () -> Unit {
    override fun invoke() {
        val id = activity.db.saveProduct(u, p, a, b, c, d, t, l)
        // A new product's opening balance is recorded as a stock change.
        if (p == null && start > 0) {
            // Looks up the saved product by the returned id. first throws if products() does not
            // yet include it.
            activity.db.changeStock(u, activity.db.products().first { it.id == id }, start, "Opening stock")
        }
    }
}
