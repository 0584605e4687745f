/*
 * Turns a Save tap on the new customer sheet into a create request. The three fields and the given
 * id become a JSON payload, which goes to activity.task together with NewCustomerSavedHandler.
 */
package com.lanlero.retailpos

import android.app.AlertDialog
import android.widget.EditText

import org.json.JSONObject

/** What to do when Save is tapped on the new customer sheet. */
internal class NewCustomerSaveAction(
    private val name: EditText,
    private val phone: EditText,
    private val email: EditText,
    private val activity: MainActivity,
    private val afterSave: () -> Unit,
) : (String, AlertDialog) -> Unit {
    override fun invoke(id: String, dialog: AlertDialog) {
        // Field text is sent as typed, with no trimming or empty-field check here.
        val payload = JSONObject()
            .put("id", id)
            .put("name", name.text.toString())
            .put("phone", phone.text.toString())
            .put("email", email.text.toString())
        activity.task(
            CreateCustomerRequest(activity, payload),
            NewCustomerSavedHandler(dialog, afterSave),
        )
    }
}
