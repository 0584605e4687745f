package com.lanlero.retailpos

import android.app.AlertDialog

import kotlin.jvm.internal.Ref

/** Close the product sheet and open the stock sheet for this product. */
internal class ProductDialogDismiss(
    private val dialog: Ref.ObjectRef<AlertDialog>,
    private val activity: MainActivity,
    private val product: Product,
) : () -> Unit {
    /**
     * The dialog reference is filled in after this is built. Running before then throws instead of
     * dismissing.
     */
    override fun invoke() {
        (dialog.element ?: throw UninitializedPropertyAccessException("lateinit property dialog has not been initialized"))
            .dismiss()
        activity.stockDialog(product)
    }
}
