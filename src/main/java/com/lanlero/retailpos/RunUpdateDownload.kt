/*
 * Downloads and installs the release on the IO dispatcher, then back in the caller's context
 * closes the progress dialog, clears the offer flag and alerts any failure.
 */
package com.lanlero.retailpos

import android.app.AlertDialog
import android.widget.ProgressBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Downloads the release off the main thread, then hands the file to the installer.

internal suspend fun MainActivity.runUpdateDownload(progressDialog: AlertDialog, release: AppRelease, bar: ProgressBar) {
        val outcome = withContext(Dispatchers.IO) {
            runCatching {
                // Progress callbacks run off the main thread, so each bar update is posted through
                // runOnUiThread.
                val apk = Updater.download(this@runUpdateDownload, release) { percent -> runOnUiThread { bar.progress = percent } }
                Updater.install(this@runUpdateDownload, apk)
            }
        }
        progressDialog.dismiss()
        updateOffered = false
        outcome.onFailure { alert(it.message ?: "Update failed. Try again from Settings.") }
    }
