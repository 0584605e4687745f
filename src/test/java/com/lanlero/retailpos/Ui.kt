package com.lanlero.retailpos

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.lanlero.retailpos.stubs.StubServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Test helpers: find views by text or hint, click them, and wait for background work. */
fun views(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

fun texts(root: View): List<String> = views(root).filterIsInstance<TextView>().map { it.text.toString() }

fun View.field(hint: String): EditText = views(this).filterIsInstance<EditText>().first { it.hint == hint }

fun View.type(hint: String, value: String) = field(hint).setText(value)

/** Clicks the view whose text is label (or else the first that starts with it), then lets the main thread catch up. */
fun View.click(label: String) {
    val candidates = views(this).filterIsInstance<TextView>()
    check((candidates.firstOrNull { it.text.toString() == label } ?: candidates.first { it.text.startsWith(label) }).performClick())
    idle()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Robolectric's ConnectivityManager never calls network callbacks back, so WorkManager's network
 * constraint would wait forever: tell every registered callback that the network is up, as a device does.
 */
fun online() {
    val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    listOf(11, 12, 13, 14, 15, 16, 18, 19, 20, 21, 28).forEach { shadowOf(capabilities).addCapability(it) }
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(manager).networkCallbacks.toList().forEach { it.onCapabilitiesChanged(manager.activeNetwork!!, capabilities) }
}

/** Idles the main looper until the condition holds, so tasks and WorkManager get to finish. */
fun waitFor(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle()
        online()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        Thread.sleep(20)
    }
}

fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

fun dialogView(): View = dialog().window!!.decorView

/** Waits until the latest dialog shows with this title and returns it. */
fun shown(title: String): AlertDialog {
    waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && shadowOf(it).title == title } == true }
    return dialog()
}

fun AlertDialog.press(which: Int = DialogInterface.BUTTON_POSITIVE) {
    getButton(which).performClick()
    idle()
}

/** A stub server with the business DEMO, and the app signed in to it as a user of the given role. */
class Till(role: String = "ADMIN") {
    val server = StubServer().start()
    val shop = server.seedBusiness("DEMO", "Demo Shop", "Dana Admin", "admin", "admin-password")
    val username = if (role == "ADMIN") "admin" else role.lowercase()
    val activity: MainActivity
    val root: View get() = activity.window.decorView

    init {
        if (role != "ADMIN") server.addUser("DEMO", "Sam ${role.lowercase()}", username, "$username-password", role)
        Connection(RuntimeEnvironment.getApplication()).directory = ""
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        signIn(username, "$username-password".takeUnless { role == "ADMIN" } ?: "admin-password")
    }

    fun signIn(name: String, password: String) {
        root.type("Shop server address", shop)
        root.type("Username", name)
        root.type("Password", password)
        root.click("Sign in")
        waitFor { activity.user != null }
    }

    fun open(tab: String) {
        activity.tab = tab
        activity.render()
        idle()
    }

    /**
     * Runs the sync as WorkManager would and waits until nothing is left to upload, every queued sync
     * has finished and the periodic one has had its first run, so no later run changes what a test reads.
     */
    fun sync() {
        activity.connection.status = ""
        Sync.enqueue(activity)
        val work = WorkManager.getInstance(activity)
        waitFor {
            activity.db.pendingCount() == 0 && activity.connection.status.startsWith("Cloud synced") &&
                work.getWorkInfosForUniqueWork("retail-sync").get().all { it.state.isFinished } &&
                work.getWorkInfosForUniqueWork("retail-recovery").get()
                    .all { it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis > System.currentTimeMillis() }
        }
    }
}
