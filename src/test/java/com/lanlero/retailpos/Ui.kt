package com.lanlero.retailpos

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Test helpers: find views by text, click them, and wait for background tasks. */
fun views(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

fun texts(root: View): List<String> = views(root).filterIsInstance<TextView>().map { it.text.toString() }

fun buttons(activity: Activity): List<String> =
    views(activity.window.decorView).filterIsInstance<Button>().map { it.text.toString() }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until the condition holds, so tasks and WorkManager finish. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        Thread.sleep(20)
    }
}

fun latestDialog(): AlertDialog? = ShadowDialog.getLatestDialog() as AlertDialog?
