/*
 * Show listener for the checkout dialog that, when the dialog appears, passes the dialog, spinner,
 * tendered field, total, contact fields and print and PDF checkboxes unchanged to
 * onCheckoutDialogShow, where all the setup logic lives.
 */
package com.lanlero.retailpos

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner

class CheckoutDialogShowListener(
    val dialog: AlertDialog,
    val activity: MainActivity,
    val spinner: Spinner,
    val tendered: EditText,
    val total: Long,
    val email: EditText,
    val phone: EditText,
    val print: CheckBox,
    val pdf: CheckBox
) : DialogInterface.OnShowListener {

    override fun onShow(dialogInterface: DialogInterface) {
        MainActivity.onCheckoutDialogShow(dialog, activity, spinner, tendered, total, email, phone, print, pdf, dialogInterface)
    }
}
