/*
 * Downloads a release's APK into the app cache and hashes it with SHA-256 as it streams, then
 * passes the verified file to the platform package installer. download returns the file only when
 * its hash equals release.sha256, and deletes it otherwise. install copies a given APK into a new
 * installer session and commits it. The outcome arrives later as a broadcast to
 * UpdateResultReceiver.
 */
package com.lanlero.retailpos

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** Fetches a release's APK, checks its SHA-256 and hands it to the package installer. */
object Updater {
    fun download(context: Context, release: AppRelease, progress: (Int) -> Unit): File {
        // The name is fixed, so each download overwrites the file the previous one left.
        val file = File(context.cacheDir, "update.apk")
        val digest = MessageDigest.getInstance("SHA-256")
        val http = URL(release.apkUrl).openConnection() as HttpURLConnection
        try {
            // A non-2xx status throws before any byte is written to the file.
            if (http.responseCode !in 200..299) throw ApiException(http.responseCode, "The update could not be downloaded.")
            val size = http.contentLengthLong
            var done = 0L
            http.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        done += read
                        // Progress is reported only when the server sends a length. For example,
                        // 65_536 of 200_000 bytes gives 6_553_600 / 200_000 = 32 percent, since
                        // integer division rounds down.
                        if (size > 0) progress((done * 100 / size).toInt())
                    }
                }
            }
        } finally {
            http.disconnect()
        }
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64 characters.
        // The case-insensitive compare also accepts an expected hash written in uppercase.
        val hash = digest.digest().joinToString("") { "%02x".format(it) }
        if (!hash.equals(release.sha256, ignoreCase = true)) {
            file.delete()
            throw SecurityException("The downloaded update does not match its checksum, so it was not installed.")
        }
        return file
    }

    fun install(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(id).use { session ->
            session.openWrite("update.apk", 0, apk.length()).use { output -> apk.inputStream().use { it.copyTo(output) } }
            // The installer fills the result extras in, so the intent must stay mutable.
            val result = PendingIntent.getBroadcast(
                context, id,
                Intent(context, UpdateResultReceiver::class.java).setAction("${context.packageName}.UPDATE_RESULT"),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            // commit returns at once. The PendingIntent, keyed by the session id as its request
            // code, later carries that session's success or failure.
            session.commit(result.intentSender)
        }
    }
}
