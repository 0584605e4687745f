package com.lanlero.retailpos

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import org.json.JSONObject

/**
 * Submit-button handler; it passes every captured value, including amount, items and flag, as
 * given to MainActivity.onSubmitClick.
 */
class SubmitClickListener(
    val activity: MainActivity,
    val firstInput: EditText,
    val amount: Long,
    val spinner: Spinner,
    val items: List<*>,
    val secondInput: EditText,
    val flag: Boolean,
    val record: JSONObject,
    val dialog: AlertDialog,
    val thirdInput: EditText,
    val fourthInput: EditText
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.onSubmitClick(activity, firstInput, amount, spinner, items, secondInput, flag, record, dialog, thirdInput, fourthInput, view)
    }
}
