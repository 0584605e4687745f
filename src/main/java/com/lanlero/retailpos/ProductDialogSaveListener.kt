package com.lanlero.retailpos

import android.view.View
import android.widget.EditText
import kotlin.jvm.internal.Ref

/**
 * Save-button handler for the product dialog; it forwards the seven inputs, the product and the
 * ref to MainActivity.onProductDialogSave.
 */
class ProductDialogSaveListener(
    val activity: MainActivity,
    val firstInput: EditText,
    val secondInput: EditText,
    val thirdInput: EditText,
    val fourthInput: EditText,
    val fifthInput: EditText,
    val sixthInput: EditText,
    val seventhInput: EditText,
    val product: Product,
    val ref: Ref.ObjectRef<*>
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.onProductDialogSave(activity, firstInput, secondInput, thirdInput, fourthInput, fifthInput, sixthInput, seventhInput, product, ref, view)
    }
}
