/*
 * Click handler for the checkout dialog's confirm button, which holds the spinner, tendered field,
 * total, email and phone fields and print and PDF checkboxes, then forwards them with the clicked
 * view to onCheckoutDialogConfirm.
 */
package com.lanlero.retailpos

import android.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner

class CheckoutDialogConfirmListener(
    val activity: MainActivity,
    val spinner: Spinner,
    val tendered: EditText,
    val total: Long,
    val email: EditText,
    val phone: EditText,
    val dialog: AlertDialog,
    val print: CheckBox,
    val pdf: CheckBox
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.onCheckoutDialogConfirm(activity, spinner, tendered, total, email, phone, dialog, print, pdf, view)
    }
}
