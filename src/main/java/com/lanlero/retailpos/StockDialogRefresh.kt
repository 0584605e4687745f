package com.lanlero.retailpos

import android.app.AlertDialog
import android.content.DialogInterface

/** Updates the positive button label from the sheet while the dialog is showing. */
internal class StockDialogRefresh(
    private val dialog: AlertDialog,
    private val sheet: StockSheet,
) : () -> Unit {
    override fun invoke() {
        // The guard skips button updates once the dialog is no longer showing.
        if (dialog.isShowing) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).text = sheet.actionLabel()
        }
    }
}
