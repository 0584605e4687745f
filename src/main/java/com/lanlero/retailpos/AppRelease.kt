package com.lanlero.retailpos

/** An app release: its version, where to fetch the APK, the APK's SHA-256, notes and whether it is required. */
data class AppRelease(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val notes: String,
    val required: Boolean
)
