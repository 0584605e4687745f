/*
 * Uploads up to 100 queued events one at a time, each with its actor's session token, then fetches
 * a snapshot from the server and writes a status line. An actor with no token or a rejected upload
 * is skipped for the rest of the batch. A 429 or 5xx response stops the uploads and asks
 * WorkManager to retry. The store generation is read first and passed to applySnapshot, and if it
 * has changed afterwards the shop name and user are left untouched.
 */
package com.lanlero.retailpos

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import org.json.JSONObject
import java.util.concurrent.CancellationException

class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
  override suspend fun doWork(): Result {
    val store = Store.get(applicationContext)
    val connection = Connection(applicationContext)
    // With no server URL there is nothing to sync, so the run counts as a success.
    if (connection.url.isEmpty()) return Result.success()
    val generation = store.generation
    val pending = store.pending()

    return try {
      val acknowledged = mutableListOf<String>()
      val blocked = mutableSetOf<String>()
      var retry = false

      for (item in pending.take(100)) {
        val actor = item.getString("actor")
        if (actor in blocked) continue
        val session = connection.token(actor)
        if (session.isEmpty()) {
          store.markError(item.getString("id"), "This user must sign in online again")
          blocked += actor
          continue
        }
        try {
          val response = connection.request("/api/events", session, JSONObject(item.getString("body")))
          // A reply naming a different id throws IllegalStateException, which the outer Exception
          // handler turns into a retry.
          check(response.getString("acknowledgedId") == item.getString("id"))
          acknowledged += item.getString("id")
        } catch (error: ApiException) {
          store.markError(item.getString("id"), error.message ?: "Upload rejected")
          blocked += actor
          if (error.code == 401) connection.invalidate(actor)
          // Temporary server failure: stop uploading and retry later
          if (error.code == 429 || error.code >= 500) {
            retry = true
            break
          }
        }
      }

      // The current user is tried first, then each pending actor in queue order, and the first one
      // with a token fetches the snapshot.
      val actors = (listOf(connection.currentId) + pending.map { it.getString("actor") })
      val session = actors.firstOrNull { connection.token(it).isNotEmpty() }
      if (session != null) {
        val snapshot = connection.request("/api/snapshot", connection.token(session))
        store.applySnapshot(snapshot, acknowledged, generation)
        if (store.generation != generation) return Result.success()
        snapshot.optString("shopName").takeIf(String::isNotBlank)?.let { connection.shopName = it }
        connection.updateUser(session, snapshot.getJSONObject("user"))
      }

      connection.status = if (store.pendingCount() == 0) "Cloud synced · ${now()}" else {
        "${store.pendingCount()} changes pending. ${if (blocked.isNotEmpty()) "Check sync issues below." else "Waiting to upload."}"
      }
      if (retry) Result.retry() else {
        // More than 100 pending events with no actor blocked means the batch was cut short, so
        // another run is chained.
        if (pending.size > 100 && blocked.isEmpty()) Sync.enqueue(applicationContext)
        Result.success()
      }
    } catch (error: ApiException) {
      connection.status = error.message ?: "Sign in online again"
      if (error.code == 401 && connection.currentId.isNotEmpty()) connection.invalidate(connection.currentId)
      // Only rate limits and server errors retry; any other code ends as a success, with its
      // message left in the status.
      if (error.code == 429 || error.code >= 500) Result.retry() else Result.success()
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      connection.status = "Offline or server unavailable. Saved work will retry automatically."
      Result.retry()
    }
  }
}
