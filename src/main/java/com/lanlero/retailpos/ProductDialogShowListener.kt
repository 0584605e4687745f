package com.lanlero.retailpos

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import kotlin.jvm.internal.Ref

/**
 * Show listener for the product dialog; it passes the dialog, seven inputs and product unchanged to
 * MainActivity.onProductDialogShow.
 */
class ProductDialogShowListener(
    val dialog: Ref.ObjectRef<AlertDialog>,
    val activity: MainActivity,
    val sku: EditText,
    val name: EditText,
    val price: EditText,
    val cost: EditText,
    val tax: EditText,
    val low: EditText,
    val opening: EditText,
    val product: Product
) : DialogInterface.OnShowListener {

    override fun onShow(dialogInterface: DialogInterface) {
        MainActivity.onProductDialogShow(dialog, activity, sku, name, price, cost, tax, low, opening, product, dialogInterface)
    }
}
