package com.lanlero.retailpos

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

// Adds another page to what's already shown and redraws with the wider limit
// and the same query.

internal class LoadMoreProducts(
    private val limit: Ref.IntRef,
    private val query: String,
    private val list: LinearLayout,
    private val products: List<Product>,
    private val activity: MainActivity,
    private val canManage: Boolean,
) : () -> Unit {
    override fun invoke() {
        // Each tap widens the shared limit by 100, e.g. 100 to 200. The same query is reused, so
        // the filter stays.
        limit.element += 100
        MainActivity.inventoryDraw(list, products, activity, limit, canManage, query)
    }
}
