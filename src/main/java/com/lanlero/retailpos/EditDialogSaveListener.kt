/*
 * Save-button handler for the edit dialog, which keeps the name, username, password, active and
 * role inputs together with the record and forwards them, plus the clicked view, to
 * onEditDialogSave.
 */
package com.lanlero.retailpos

import android.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import org.json.JSONObject

class EditDialogSaveListener(
    val activity: MainActivity,
    val name: EditText,
    val username: EditText,
    val password: EditText,
    val active: CheckBox,
    val role: Spinner,
    val record: JSONObject,
    val dialog: AlertDialog
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.onEditDialogSave(activity, name, username, password, active, role, record, dialog, view)
    }
}
