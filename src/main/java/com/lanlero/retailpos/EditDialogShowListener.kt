package com.lanlero.retailpos

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import org.json.JSONObject

/**
 * Show listener for the edit dialog; it passes the dialog, its inputs and the edited record to
 * MainActivity.onEditDialogShow.
 */
class EditDialogShowListener(
    val dialog: AlertDialog,
    val activity: MainActivity,
    val firstInput: EditText,
    val secondInput: EditText,
    val thirdInput: EditText,
    val checkBox: CheckBox,
    val spinner: Spinner,
    val record: JSONObject
) : DialogInterface.OnShowListener {

    override fun onShow(dialogInterface: DialogInterface) {
        MainActivity.onEditDialogShow(dialog, activity, firstInput, secondInput, thirdInput, checkBox, spinner, record, dialogInterface)
    }
}
