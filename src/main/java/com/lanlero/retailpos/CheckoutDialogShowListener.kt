package com.lanlero.retailpos

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner

/**
 * Runs when the checkout dialog appears, passing the sale total, both checkboxes and the inputs to
 * MainActivity.onCheckoutDialogShow.
 */
class CheckoutDialogShowListener(
    val dialog: AlertDialog,
    val activity: MainActivity,
    val spinner: Spinner,
    val firstInput: EditText,
    val total: Long,
    val secondInput: EditText,
    val thirdInput: EditText,
    val firstCheckBox: CheckBox,
    val secondCheckBox: CheckBox
) : DialogInterface.OnShowListener {

    override fun onShow(dialogInterface: DialogInterface) {
        MainActivity.onCheckoutDialogShow(dialog, activity, spinner, firstInput, total, secondInput, thirdInput, firstCheckBox, secondCheckBox, dialogInterface)
    }
}
