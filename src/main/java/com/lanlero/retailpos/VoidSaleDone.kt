/*
 * After a void, closes the dialog, queues a sync and redraws, then tells the user that stock
 * updates later.
 */
package com.lanlero.retailpos

import android.app.AlertDialog
import android.widget.Toast

internal class VoidSaleDone(
    private val dialog: AlertDialog,
    private val activity: MainActivity,
) : (Unit) -> Unit {
    override fun invoke(unused: Unit) {
        dialog.dismiss()
        Sync.enqueue(activity)
        activity.render()
        Toast.makeText(
            activity,
            "Sale voided. Stock refreshes during sync.",
            Toast.LENGTH_LONG,
        ).show()
    }
}
