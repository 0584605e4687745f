/*
 * Reject action for one business in the approvals dialog, which calls approvalsDialogAct with
 * approve set to false and the shared dialog reference.
 */
package com.lanlero.retailpos

import android.app.AlertDialog
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class ApprovalsDialogReject(
    private val business: JSONObject,
    private val activity: MainActivity,
    private val directory: String,
    private val secret: String,
    private val dialog: Ref.ObjectRef<AlertDialog>
) : () -> Unit {

    override fun invoke() {
        MainActivity.approvalsDialogAct(activity, directory, secret, dialog, business, false)
    }
}
