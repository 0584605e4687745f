/*
 * Schedules SyncWorker through WorkManager, only while a network is connected. enqueue adds a
 * one-time run under the unique name "retail-sync", chained after any run already queued there.
 * schedule keeps a single 15-minute periodic run, and an existing one is left as it is.
 */
package com.lanlero.retailpos

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object Sync {
  private val network = Constraints.Builder()
    .setRequiredNetworkType(NetworkType.CONNECTED)
    .build()

  fun enqueue(context: Context) {
    val work = OneTimeWorkRequestBuilder<SyncWorker>()
      .setConstraints(network)
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
      .build()
    WorkManager.getInstance(context)
      .enqueueUniqueWork("retail-sync", ExistingWorkPolicy.APPEND_OR_REPLACE, work)
  }

  fun schedule(context: Context) {
    val work = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
      .setConstraints(network)
      .build()
    WorkManager.getInstance(context)
      .enqueueUniquePeriodicWork("retail-recovery", ExistingPeriodicWorkPolicy.KEEP, work)
  }
}
