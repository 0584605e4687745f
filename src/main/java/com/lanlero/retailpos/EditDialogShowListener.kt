/*
 * Show listener for the edit dialog that, when the dialog appears, passes the dialog, its five
 * inputs and the record unchanged to onEditDialogShow, so any setup of those inputs happens there.
 */
package com.lanlero.retailpos

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import org.json.JSONObject

class EditDialogShowListener(
    val dialog: AlertDialog,
    val activity: MainActivity,
    val name: EditText,
    val username: EditText,
    val password: EditText,
    val active: CheckBox,
    val role: Spinner,
    val record: JSONObject
) : DialogInterface.OnShowListener {

    override fun onShow(dialogInterface: DialogInterface) {
        MainActivity.onEditDialogShow(dialog, activity, name, username, password, active, role, record, dialogInterface)
    }
}
