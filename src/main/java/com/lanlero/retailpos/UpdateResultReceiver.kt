/*
 * Handles PackageInstaller's result broadcast for the app's own update and ignores intents with
 * any other action. A missing status is read as a failure. A pending user action opens the system
 * confirmation screen, success needs no action, and cancellation or any other failure is shown as
 * a long toast.
 */
package com.lanlero.retailpos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast

/**
 * Receives the self-update outcome from PackageInstaller. Handles the
 * confirmation prompt for replacing the installed app and surfaces
 * cancellation/errors.
 */
class UpdateResultReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != "${context.packageName}.UPDATE_RESULT") return
    when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
      PackageInstaller.STATUS_PENDING_USER_ACTION -> {
        // NEW_TASK is needed to start an activity from a receiver context. If the prompt intent is
        // absent, nothing happens.
        val prompt = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
        context.startActivity(prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
      PackageInstaller.STATUS_SUCCESS -> Unit
      PackageInstaller.STATUS_FAILURE_ABORTED ->
        Toast.makeText(context, "Update cancelled. You can update later from Settings.", Toast.LENGTH_LONG).show()
      else -> {
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "unknown error"
        Toast.makeText(context, "Update failed: $message", Toast.LENGTH_LONG).show()
      }
    }
  }
}
