package com.lanlero.retailpos

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import org.json.JSONObject

/**
 * Submit-button handler; it passes every captured value, including amount, items and fromCart, as
 * given to MainActivity.onSubmitClick.
 */
class SubmitClickListener(
    val activity: MainActivity,
    val description: EditText,
    val amount: Long,
    val spinner: Spinner,
    val items: List<*>,
    val billed: EditText,
    val fromCart: Boolean,
    val record: JSONObject,
    val dialog: AlertDialog,
    val paid: EditText,
    val reference: EditText
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.onSubmitClick(activity, description, amount, spinner, items, billed, fromCart, record, dialog, paid, reference, view)
    }
}
