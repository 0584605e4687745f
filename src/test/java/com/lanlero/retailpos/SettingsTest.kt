/*
 * Tests the Settings screen and app updates on a Till created fresh for each test. The update
 * tests also start a second stub server, feed, which serves an APK. Shop renames and staff changes
 * are confirmed by signing in against the till's server through login(). Texts and update installs
 * are completed by firing the pending intents that the app registered. launch() writes the APK
 * file, points the connection's directory at the feed and builds a new MainActivity, which offers
 * the update on start.
 */
package com.lanlero.retailpos

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.Intent
import android.content.pm.PackageInstaller
import android.telephony.SmsManager
import android.widget.*
import com.lanlero.retailpos.stubs.StubServer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(PosTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val till = Till()
    private var feed: StubServer? = null

    @After fun stop() {
        till.server.stop()
        feed?.stop()
    }

    // Posts the credentials to the shop's login endpoint. A refused sign-in surfaces as an
    // ApiException carrying the HTTP code.
    private fun login(name: String, password: String) =
        Connection(app).fetch("${till.shop}/api/login", JSONObject().put("username", name).put("password", password))

    @Test
    fun renamesShop() {
        till.open("Settings")
        till.root.click("Rename shop")
        val sheet = dialog()
        dialogView().type("Shop name", "   ")
        sheet.press()
        // A name of only spaces is refused, leaving the sheet open with an error on the field.
        assertTrue(sheet.isShowing && dialogView().field("Shop name").error != null)
        dialogView().type("Shop name", "Corner Store")
        sheet.press()
        waitFor { texts(till.root).contains("Corner Store · Settings") }
        assertEquals("Corner Store", login("admin", "admin-password").getString("shopName"))
    }

    @Test
    fun addsEditsAndDisablesStaff() {
        till.open("Settings")
        waitFor { texts(till.root).contains("admin · ADMIN · Active") }
        assertFalse(texts(till.root).contains("Edit / reset password"))
        till.root.click("Add staff")
        val add = dialog()
        dialogView().type("Full name", "Maria Shah")
        dialogView().type("Username", "Maria")
        // "short" is under 10 characters, so the first press leaves the dialog open.
        dialogView().type("Password (10 or more characters)", "short")
        views(dialogView()).filterIsInstance<Spinner>().single().setSelection(1)
        add.press()
        assertTrue(add.isShowing)
        dialogView().type("Password (10 or more characters)", "first-password")
        add.press()
        // The username is stored lower case, and the second spinner entry is MANAGER.
        waitFor { texts(till.root).contains("maria · MANAGER · Active") }
        // Adding staff shares the business code and sign-in details through a chooser. Editing
        // does not, as the null check below confirms.
        val share = shadowOf(till.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Business code: DEMO\nUsername: maria\nPassword: first-password"))
        till.root.click("Edit / reset password")
        shown("Edit Maria Shah")
        // Unchecking the only check box disables the account, so the disabled user's sign-in then
        // fails with 403.
        views(dialogView()).filterIsInstance<CheckBox>().single().isChecked = false
        dialogView().type("New password (empty keeps it)", "second-password")
        dialog().press()
        waitFor { texts(till.root).contains("maria · MANAGER · Disabled") }
        assertNull(shadowOf(till.activity).nextStartedActivity)
        assertEquals(403, (runCatching { login("maria", "second-password") }.exceptionOrNull() as ApiException).code)
    }

    @Test
    fun sendsTestSms() {
        ShadowSmsManager.setDefaultSmsSubscriptionId(1)
        shadowOf(app).grantPermissions(android.Manifest.permission.SEND_SMS)
        till.open("Settings")
        till.root.type("Phone number", "12ab")
        till.root.click("Send test SMS")
        assertNotNull(till.root.field("Phone number").error)
        // Spaces, brackets and hyphens are stripped from the number.
        till.root.type("Phone number", "+254 (700) 111-222")
        till.root.click("Send test SMS")
        assertEquals("Sending a test SMS to +254700111222", ShadowToast.getTextOfLatestToast())
        val sms = till.activity.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(1)
        assertEquals("+254700111222", shadowOf(sms).lastSentTextMessageParams.destinationAddress)
        shadowOf(sms).lastSentTextMessageParams.sentIntent.send(app, Activity.RESULT_OK, null)
        idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Test SMS sent by the phone."))
    }

    private val apk by lazy { File(app.filesDir, "release.apk") }

    private fun launch(required: Boolean, bytes: ByteArray): MainActivity {
        apk.writeBytes(bytes)
        // The feed advertises version code 2, with the required flag as given.
        feed = StubServer(apk = apk, apkVersionCode = 2, apkRequired = required).start()
        Connection(app).directory = feed!!.url
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun offersDownloadsAndInstallsUpdate() {
        val activity = launch(false, ByteArray(300_000) { it.toByte() })
        val installer = activity.packageManager.packageInstaller // cached before the download thread asks for it
        // The offer appears on start. Pressing negative puts it off, and Check for updates in
        // Settings brings it back.
        shown("Update to 1.2").press(BUTTON_NEGATIVE)
        activity.tab = "Settings"
        activity.render()
        activity.window.decorView.click("Check for updates")
        shown("Update to 1.2").press()
        // Done once an install session exists and the activity no longer counts the update as
        // offered.
        waitFor { installer.allSessions.isNotEmpty() && !activity.updateOffered }
        assertArrayEquals(apk.readBytes(), File(app.cacheDir, "update.apk").readBytes())
        val progress = ShadowDialog.getShownDialogs().single { shadowOf(it as AlertDialog).title == "Downloading update" }
        assertEquals(100, views(progress.window!!.decorView).filterIsInstance<ProgressBar>().single().progress)
        val result = Intent(app, UpdateResultReceiver::class.java).setAction("${app.packageName}.UPDATE_RESULT")
        // FLAG_NO_CREATE returns only a PendingIntent that already exists with this request code
        // and intent, so this proves the app registered one per session id. Sending it imitates
        // the installer asking for user confirmation.
        PendingIntent.getBroadcast(app, installer.allSessions.single().sessionId, result, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, Intent("CONFIRM_INSTALL")))
        idle()
        val prompt = shadowOf(app).nextStartedActivity
        // The confirm intent must be started with FLAG_ACTIVITY_NEW_TASK, as Android requires when
        // an activity is started from a non-activity context.
        assertTrue(prompt.action == "CONFIRM_INSTALL" && prompt.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun requiredUpdateCannotBePutOffAndBadChecksumIsRefused() {
        val installer = launch(true, ByteArray(1_000) { 1 }).packageManager.packageInstaller
        val offer = shown("Update to 1.2")
        // A required update's offer can't be cancelled and has no Later button.
        assertFalse(shadowOf(offer).isCancelable || texts(dialogView()).contains("Later"))
        // Rewriting the served file after the offer makes the download fail its checksum check, so
        // no install session opens.
        apk.writeBytes(ByteArray(1_000) { 2 })
        offer.press()
        waitFor { shadowOf(dialog()).message?.startsWith("The downloaded update does not match") == true }
        assertTrue(installer.allSessions.isEmpty())
    }

    @Test
    fun showsSyncStatusAndSyncsNow() {
        till.sync()
        val before = till.activity.connection.status
        till.activity.db.saveProduct(till.activity.user!!, null, "T1", "Tea", 100, 50, 0, 0)
        till.open("Settings")
        // Saving one product locally leaves one change pending, and the status from the earlier
        // sync still shows.
        assertTrue(texts(till.root).containsAll(listOf(before, "1 changes waiting to upload")))
        till.root.click("Sync now")
        assertEquals("Sync started", ShadowToast.getTextOfLatestToast())
        // Done once the upload drains and the connection records a new status.
        waitFor { till.activity.db.pendingCount() == 0 && till.activity.connection.status != before }
        till.open("Settings")
        val status = till.activity.connection.status
        assertTrue(status.startsWith("Cloud synced · ") && texts(till.root).containsAll(listOf(status, "0 changes waiting to upload")))
    }
}
