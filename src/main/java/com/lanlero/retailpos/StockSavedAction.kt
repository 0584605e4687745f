package com.lanlero.retailpos

import android.app.AlertDialog
import android.widget.Toast

/** Closes the dialog, confirms the new quantity and refreshes the active screen. */
internal class StockSavedAction(
    private val dialog: AlertDialog,
    private val activity: MainActivity,
    private val product: Product,
    private val delta: Int,
) : (Unit) -> Unit {
    override fun invoke(unused: Unit) {
        dialog.dismiss()
        Sync.enqueue(activity)
        // The quantity shown is computed locally, e.g. stock 12 with delta -3 shows "9 on hand".
        Toast.makeText(activity, "${product.name}: ${product.stock + delta} on hand", Toast.LENGTH_SHORT).show()
        activity.render()
    }
}
