package com.lanlero.retailpos

import android.app.AlertDialog
import android.widget.Toast
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class ApprovalsDialogActResult(
    private val dialog: Ref.ObjectRef<AlertDialog>,
    private val activity: MainActivity,
    private val approve: Boolean,
    private val code: String,
    private val directory: String,
    private val secret: String
) : (JSONObject) -> Unit {

    override fun invoke(fresh: JSONObject) {
        // The old dialog is dismissed before approvalsDialog runs with the refreshed list, so two
        // never stay open at once.
        dialog.element.dismiss()
        Toast.makeText(activity, code + if (approve) " approved" else " rejected", Toast.LENGTH_LONG).show()
        activity.approvalsDialog(directory, secret, fresh)
    }
}
