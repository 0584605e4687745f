package com.lanlero.retailpos

import android.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner

/**
 * Confirm-button handler for checkout; it forwards the total, both checkboxes and the inputs to
 * MainActivity.onCheckoutDialogConfirm.
 */
class CheckoutDialogConfirmListener(
    val activity: MainActivity,
    val spinner: Spinner,
    val firstInput: EditText,
    val total: Long,
    val secondInput: EditText,
    val thirdInput: EditText,
    val dialog: AlertDialog,
    val firstCheckBox: CheckBox,
    val secondCheckBox: CheckBox
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.onCheckoutDialogConfirm(activity, spinner, firstInput, total, secondInput, thirdInput, dialog, firstCheckBox, secondCheckBox, view)
    }
}
