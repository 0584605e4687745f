package com.lanlero.retailpos

import android.app.AlertDialog

import kotlin.jvm.internal.Ref

/** What to do once the product is saved: close the sheet, queue a sync and redraw. */
internal class ProductSavedDone(
    private val dialog: Ref.ObjectRef<AlertDialog>,
    private val activity: MainActivity,
) : (Unit) -> Unit {
    /**
     * The dialog reference must be set before the save finishes, or this throws before syncing or
     * redrawing.
     */
    override fun invoke(unit: Unit) {
        (dialog.element ?: throw UninitializedPropertyAccessException("lateinit property dialog has not been initialized"))
            .dismiss()
        Sync.enqueue(activity)
        activity.render()
    }
}
