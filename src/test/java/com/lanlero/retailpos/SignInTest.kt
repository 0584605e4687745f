/*
 * Tests signing in, registering businesses and switching a till between businesses against stub
 * servers that each test starts and collects for stopping. launch() sets the connection's
 * directory before building MainActivity. A directory URL gives a business-code sign-in, while an
 * empty one makes the form ask for a shop server address. Screens are driven by typing into fields
 * found by hint and clicking by text or content description. Dialog texts are read through
 * shown(), which is empty when no alert is showing. The switching test waits for WorkManager's
 * sync work to settle, so the pending upload it sets up stays pending.
 */
package com.lanlero.retailpos

import android.app.AlertDialog
import android.view.View
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.lanlero.retailpos.stubs.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(PosTestRunner::class)
class SignInTest {
    private val app = RuntimeEnvironment.getApplication()
    private val servers = mutableListOf<StubServer>()

    @After
    fun stopServers() = servers.forEach { it.stop() }

    /**
     * autoApprove makes the server approve new registrations at once. Each server goes into
     * servers so stopServers shuts it down.
     */
    private fun server(autoApprove: Boolean = false) = StubServer(autoApprove = autoApprove).start().also { servers += it }

    /** Opens the app; a directory makes the sign-in screen ask for a business code. */
    private fun launch(directory: String): MainActivity {
        Connection(app).directory = directory
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private val MainActivity.root: View get() = window.decorView

    /** The texts of the latest dialog while it shows. */
    private fun shown(): String = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
        ?.let { texts(it.window!!.decorView).joinToString("\n") }.orEmpty()

    private fun waitShown(text: String) = waitFor { text in shown() }

    /** Waits until no sync runs or waits to run (the periodic one has had its first run). */
    private fun waitForIdleSync() {
        val work = WorkManager.getInstance(app)
        waitFor {
            // Each unique work must be finished, or else be periodic, enqueued and not due for
            // over a minute; && binds tighter than ||, which gives that grouping. An empty list of
            // work counts as idle.
            listOf("retail-sync", "retail-recovery").flatMap { work.getWorkInfosForUniqueWork(it).get() }.all {
                it.state.isFinished || it.periodicityInfo != null && it.state == WorkInfo.State.ENQUEUED &&
                    it.nextScheduleTimeMillis > System.currentTimeMillis() + 60_000
            }
        }
    }

    /**
     * A null code or address leaves that field untouched, so one helper serves both sign-in forms.
     */
    private fun MainActivity.signIn(code: String?, name: String, password: String, address: String? = null) {
        code?.let { root.type("Business code", it) }
        address?.let { root.type("Shop server address", it) }
        root.type("Username", name)
        root.type("Password", password)
        root.click("Sign in")
    }

    private fun MainActivity.tap(description: String) {
        views(root).first { it.contentDescription == description }.performClick()
        idle()
    }

    /**
     * Fills each field by hint and presses the positive button. It returns the dialog so a test
     * can check whether the dialog stayed open.
     */
    private fun MainActivity.register(code: String, name: String = "Corner Shop"): AlertDialog {
        root.click("Register a business")
        val form = dialogView()
        listOf("Business name" to name, "Business code" to code, "Your name" to "Cora", "Username" to "cora",
            "Password (10 or more characters)" to "cora-password", "Confirm password" to "cora-password")
            .forEach { (hint, value) -> form.type(hint, value) }
        return dialog().apply { press() }
    }

    @Test
    fun signsInAtShopServerAddress() {
        val server = server()
        val shop = server.seedBusiness("DEMO", "Demo Shop", "Dana Admin", "admin", "admin-password")
        // With an empty directory, the sign-in form takes a shop server address.
        val activity = launch("")
        activity.signIn(null, "admin", "wrong-password", shop)
        waitShown("Wrong username or password")
        dialog().press()
        assertNull(activity.user)
        // A refused sign-in keeps the username that was typed.
        assertEquals("admin", activity.root.field("Username").text.toString())
        // Starting and then stopping a server yields an address nothing answers on.
        val closed = StubServer().start().also { it.stop() }.url
        activity.signIn(null, "admin", "admin-password", closed)
        waitShown("Can't reach the server")
        dialog().press()
        assertNull(activity.user)
        activity.signIn(null, "admin", "admin-password", shop)
        waitFor { activity.user != null }
        assertEquals("ADMIN", activity.user!!.getString("role"))
        assertTrue(texts(activity.root).contains("Demo Shop · Sell"))
    }

    @Test
    fun signsInWithBusinessCodeAndSwitchesTillToAnotherBusiness() {
        val server = server()
        server.seedBusiness("DEMO", "Demo Shop", "Dana Admin", "admin", "admin-password")
        server.seedBusiness("OTHER-1", "Other Shop", "Olu Owner", "owner", "owner-password")
        val activity = launch(server.url)
        // The code is typed in lower case and stored in upper case.
        activity.signIn("demo", "admin", "admin-password")
        waitFor { activity.user != null }
        assertEquals("DEMO", activity.connection.businessCode)
        assertTrue(texts(activity.root).contains("Demo Shop · Sell"))
        // Waits until no sync is running or due, so the product saved next stays waiting to
        // upload.
        waitForIdleSync()
        activity.db.saveProduct(activity.user!!, null, "W1", "Widget", 100, 50, 0, 0) // waits to upload
        activity.tap("Sign out")
        assertEquals("DEMO", activity.root.field("Business code").text.toString())
        activity.signIn("OTHER-1", "owner", "owner-password")
        assertTrue("Switch this till to OTHER-1?" in shown())
        dialog().press()
        // The switch is confirmed but then refused because of the pending product. The till stays
        // on DEMO, signed out, and keeps the product.
        waitShown("Changes on this till are still waiting to upload.")
        dialog().press()
        assertNull(activity.user)
        assertEquals("DEMO", activity.connection.businessCode)
        assertEquals(1, activity.db.products().size)
        // The same business signs in without asking; its sync uploads the product.
        activity.signIn("DEMO", "admin", "admin-password")
        // Signing back in to the same business asks nothing, and its sync uploads the product, so
        // pendingCount reaches 0.
        waitFor { activity.user != null && activity.db.pendingCount() == 0 }
        activity.tap("Sign out")
        activity.signIn("OTHER-1", "owner", "owner-password")
        dialog().press()
        waitFor { activity.user != null }
        assertEquals("OTHER-1", activity.connection.businessCode)
        // After the switch to OTHER-1 the till lists no products, so DEMO's product is not carried
        // over.
        assertTrue(activity.db.products().isEmpty())
        assertTrue(texts(activity.root).contains("Other Shop · Sell"))
    }

    @Test
    fun registersBusinessThatWaitsForApproval() {
        val server = server()
        val activity = launch(server.url)
        val registration = activity.register("CS")
        val code = registration.window!!.decorView.field("Business code")
        // "CS" has 2 characters, fewer than the 6 the rule asks, so the form stays open with the
        // error.
        assertEquals("Use 6 to 32 letters, digits or hyphens", code.error)
        assertTrue(registration.isShowing)
        code.setText("corner-1")
        registration.press()
        waitShown("Registration received")
        // The accepted code is shown in upper case.
        assertTrue("Business code: CORNER-1" in shown())
        assertFalse(registration.isShowing)
        dialog().press()
        activity.signIn("CORNER-1", "cora", "cora-password")
        // A business still waiting for approval can't sign in.
        waitShown("This business is waiting for approval.")
        assertNull(activity.user)
    }

    @Test
    fun approvedRegistrationSignsOwnerIn() {
        val server = server(autoApprove = true)
        val activity = launch(server.url)
        activity.register("CORNER-1")
        waitFor { activity.user != null }
        assertTrue("Corner Shop is registered." in shown())
        assertEquals("cora", activity.user!!.getString("username"))
        assertTrue(texts(activity.root).contains("Corner Shop · Sell"))
        // A till that already has a shop asks before switching to the new business.
        dialog().press()
        activity.tap("Sign out")
        activity.register("KIOSK-2", "Kiosk")
        waitShown("Switch this till to KIOSK-2?")
        dialog().press()
        waitFor { activity.user != null && activity.connection.businessCode == "KIOSK-2" }
        assertTrue(texts(activity.root).contains("Kiosk · Sell"))
    }

    @Test
    fun superAdminApprovesAndRejectsRegistrations() {
        val server = server()
        // Registers directly through Connection, without going through any screen.
        fun register(code: String, owner: String) = Connection(app).registerBusiness(server.url, JSONObject()
            .put("businessName", "Shop $code").put("code", code).put("name", owner).put("username", "owner").put("password", "owner-password"))
        register("FIRST-1", "Ann")
        register("SECOND-2", "Ben")
        val activity = launch(server.url)
        activity.root.click("Approve registrations")
        val prompt = dialog()
        dialogView().type("Super-admin secret", "guess")
        prompt.press()
        waitShown("Wrong super-admin secret")
        dialog().press()
        assertTrue(prompt.isShowing)
        prompt.window!!.decorView.type("Super-admin secret", server.adminSecret)
        prompt.press()
        waitShown("Ben · PENDING")
        assertFalse(prompt.isShowing)
        dialogView().click("Approve") // the newest, SECOND-2, is listed first
        waitShown("Ben · APPROVED")
        assertEquals("SECOND-2 approved", ShadowToast.getTextOfLatestToast())
        // After Ben's approval, the Reject click ends with Ann's registration rejected.
        dialogView().click("Reject")
        waitShown("Ann · REJECTED")
        register("THIRD-3", "Cy")
        // A registration made after the list loaded appears only after Refresh.
        dialogView().click("Refresh")
        waitShown("Cy · PENDING")
    }

    @Test
    fun menuReachesEveryScreenAndSignOutReturnsToSignIn() {
        // A cashier till, whose server joins servers so it is stopped too.
        val till = Till("CASHIER").also { servers += it.server }
        val marks = mapOf("Home" to "New sale", "Sell" to "Cart", "Inventory" to "No products found.",
            "Reports" to "Sales by product", "Customers" to "Add customer", "Settings" to "Sync now")
        for ((tab, mark) in marks) {
            till.activity.tap("Menu")
            val menu = dialog().listView
            // Finds the menu position whose adapter item equals the tab name, then clicks it.
            menu.performItemClick(null, (0 until menu.count).first { menu.adapter.getItem(it) == tab }, 0)
            idle()
            // Each tab's title and a text that appears only on that screen show the tab was
            // reached.
            assertTrue(texts(till.root).containsAll(listOf("Demo Shop · $tab", mark)))
        }
        till.activity.tap("Sign out")
        assertNull(till.activity.user)
        assertTrue(texts(till.root).contains("Sign in"))
        // A newly built MainActivity also opens at sign-in, so the sign-out outlasts the activity
        // where it happened.
        val reopened = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(texts(reopened.window.decorView).contains("Sign in"))
    }
}
