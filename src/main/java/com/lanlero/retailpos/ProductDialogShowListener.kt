package com.lanlero.retailpos

import android.content.DialogInterface
import android.widget.EditText
import kotlin.jvm.internal.Ref

/**
 * Show listener for the product dialog; it passes the ref, seven inputs and product unchanged to
 * MainActivity.onProductDialogShow.
 */
class ProductDialogShowListener(
    val ref: Ref.ObjectRef<*>,
    val activity: MainActivity,
    val firstInput: EditText,
    val secondInput: EditText,
    val thirdInput: EditText,
    val fourthInput: EditText,
    val fifthInput: EditText,
    val sixthInput: EditText,
    val seventhInput: EditText,
    val product: Product
) : DialogInterface.OnShowListener {

    override fun onShow(dialogInterface: DialogInterface) {
        MainActivity.onProductDialogShow(ref, activity, firstInput, secondInput, thirdInput, fourthInput, fifthInput, sixthInput, seventhInput, product, dialogInterface)
    }
}
