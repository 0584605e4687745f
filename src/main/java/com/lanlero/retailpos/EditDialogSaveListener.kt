package com.lanlero.retailpos

import android.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import org.json.JSONObject

/**
 * Save-button handler for the edit dialog; it keeps the dialog's views and record for
 * MainActivity.onEditDialogSave.
 */
class EditDialogSaveListener(
    val activity: MainActivity,
    val firstInput: EditText,
    val secondInput: EditText,
    val thirdInput: EditText,
    val checkBox: CheckBox,
    val spinner: Spinner,
    val record: JSONObject,
    val dialog: AlertDialog
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.onEditDialogSave(activity, firstInput, secondInput, thirdInput, checkBox, spinner, record, dialog, view)
    }
}
