package com.lanlero.retailpos

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import kotlin.jvm.internal.Ref

/**
 * Save-button handler for the product dialog; it forwards the seven inputs, the product and the
 * dialog to MainActivity.onProductDialogSave.
 */
class ProductDialogSaveListener(
    val activity: MainActivity,
    val sku: EditText,
    val name: EditText,
    val price: EditText,
    val cost: EditText,
    val tax: EditText,
    val low: EditText,
    val opening: EditText,
    val product: Product,
    val dialog: Ref.ObjectRef<AlertDialog>
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.onProductDialogSave(activity, sku, name, price, cost, tax, low, opening, product, dialog, view)
    }
}
