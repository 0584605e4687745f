package com.lanlero.retailpos

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

// Filters the already-loaded list. Resets the render limit so a fresh search
// starts again from the first page.

internal class InventorySearchWatcher(
    private val limit: Ref.IntRef,
    private val list: LinearLayout,
    private val products: List<Product>,
    private val activity: MainActivity,
    private val canManage: Boolean,
) : TextWatcher {
    /**
     * Only onTextChanged redraws; the other callbacks are no-ops.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun afterTextChanged(s: Editable?) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Each keystroke resets the shared limit to 100. A new query then starts at the first
        // page, even after "load more".
        limit.element = 100
        MainActivity.inventoryDraw(list, products, activity, limit, canManage, query = s.toString().trim())
    }
}
