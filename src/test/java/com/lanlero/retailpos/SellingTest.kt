/*
 * Exercises the Sell tab end to end on a Robolectric till. start() signs in with a role, saves a
 * Tea product with 5 in stock, syncs and opens Sell, and the tests then tap the product, change
 * the cart, apply discounts and check out through dialogs. Helpers read the checkout panel as one
 * line, finish a sale with the dialog's defaults, reopen the newest receipt from Reports, and read
 * the last SMS or shared PDF that the shadows recorded. till is set only in start(), so stop()
 * reaches a server only once a Till exists.
 */
package com.lanlero.retailpos

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.telephony.SmsManager
import android.view.View
import android.widget.CheckBox
import android.widget.Spinner
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowToast

@RunWith(PosTestRunner::class)
class SellingTest {
    private var till: Till? = null

    @After
    fun stop() {
        till?.server?.stop()
    }

    /**
     * Price is in cents, so the default 1000 is KES 10.00. Cost is half the price, and taxBps is
     * in basis points, so 825 means 8.25 %. The returned id is used to look the product up again
     * for the stock change.
     */
    private fun start(role: String = "ADMIN", price: Long = 1000, taxBps: Int = 0) = Till(role).also { t ->
        till = t
        // A manager's product with opening stock, synced, then the Sell tab.
        val u = t.activity.user!!
        val id = t.activity.db.saveProduct(u, null, "TEA-1", "Tea", price, price / 2, taxBps, 0)
        t.activity.db.changeStock(u, t.activity.db.products().first { it.id == id }, 5, "")
        t.sync()
        t.open("Sell")
    }

    /**
     * Joins every text in the checkout panel with spaces, so a test can match a run such as
     * subtotal, tax and total as one substring.
     */
    private fun Till.panel() = texts(activity.checkoutPanel!!).joinToString(" ")

    /** Completes a sale of the cart with the checkout dialog's defaults; the receipt dialog shows. */
    private fun Till.sell() {
        root.click("Checkout")
        dialog().press()
        waitFor { texts(dialogView()).any { "Receipt R-" in it } }
    }

    private fun Till.openReceipt(): View {
        open("Reports")
        root.click("Receipts")
        // Item 0 is the newest receipt.
        shadowOf(dialog().listView).performItemClick(0)
        idle()
        return dialogView()
    }

    /**
     * Subscription 1 matches the default that the texting tests set on ShadowSmsManager. Receipts
     * go out as multipart texts, so their parameters are read from the multipart record.
     */
    private fun Till.sms() = shadowOf(activity.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(1)).lastSentMultipartTextMessageParams

    private fun View.box(label: String) = views(this).filterIsInstance<CheckBox>().first { it.text == label }

    /**
     * The chooser wraps the send intent, and that intent's stream extra holds the PDF's content
     * Uri. Reading it consumes the started activity.
     */
    private fun sharedPdf(t: Till): Uri {
        val chooser = shadowOf(t.activity).nextStartedActivity
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra(Intent.EXTRA_STREAM)!!
    }

    @Test
    fun cartLinesChangeAndPanelTotalsWithHalfUpTax() {
        val t = start(price = 1999, taxBps = 825)
        // Clicks the product button whose text starts with "Tea · ", which puts one Tea in the
        // cart.
        t.root.click("Tea · ")
        // 19.99 at 8.25 % is 1.649… of tax: half up gives 1.65.
        assertTrue(t.panel(), "Subtotal KES 19.99 Tax KES 1.65 Total KES 21.64" in t.panel())
        // Five more taps would make 6 against stock 5, so the last tap is refused with a toast and
        // the line stays at 5. The minus then leaves 4.
        repeat(5) { t.root.click("+") }
        assertEquals("Only 5 of Tea in stock", ShadowToast.getTextOfLatestToast())
        t.root.click("−")
        assertTrue(texts(t.root).contains("Tea × 4 · KES 79.96"))
        // Tax on 79.96 is 6.5967, which rounds half up to 6.60, so the total is 86.56.
        assertTrue(t.panel(), "Tax KES 6.60 Total KES 86.56" in t.panel())
        // An admin's discount applies at once.
        t.root.click("Discount")
        assertFalse(texts(dialogView()).contains("An administrator must approve this discount."))
        dialogView().type("Discount amount", "6.56")
        dialog().press()
        // 86.56 less 6.56 is exactly 80.00, and the line carries the default reason.
        assertTrue(t.panel(), "Discount (Regular customer) -KES 6.56 Total KES 80.00" in t.panel())
        t.root.click("Remove")
        assertTrue(texts(t.root).contains("Tap a product to add it."))
    }

    @Test
    fun cashierDiscountNeedsAnAdminsPasswordOnline() {
        val t = start()
        t.server.addUser("DEMO", "Sam Cashier", "cashier", "cashier-password", "CASHIER")
        // Signs out and back in as the new cashier, so the discount now needs an administrator.
        views(t.root).first { it.contentDescription == "Sign out" }.performClick()
        t.signIn("cashier", "cashier-password")
        t.root.click("Tea · ")
        t.root.click("Discount")
        val d = dialog()
        val form = dialogView()
        form.type("Discount amount", "2.00")
        form.type("Administrator username", "admin")
        form.type("Administrator password", "wrong-password")
        d.press()
        // A refused approval empties the password field, so that is the sign that the reply
        // arrived.
        waitFor { form.field("Administrator password").text.isEmpty() }
        assertTrue(d.isShowing)
        assertTrue(texts(dialogView()).contains("Wrong administrator username or password"))
        assertNull(t.activity.discount.value)
        form.type("Administrator password", "admin-password")
        d.press()
        waitFor { !d.isShowing }
        assertEquals("Discount approved by Dana Admin", ShadowToast.getTextOfLatestToast())
        // The approved 2.00 off the 10.00 tea leaves 8.00.
        assertTrue(t.panel(), "Total KES 8.00" in t.panel())
        t.sell()
        t.sync() // the server takes the approved discount
        // With the server stopped, approval can't be requested, so the dialog stays open and shows
        // the offline message.
        t.server.stop()
        t.root.click("Discount")
        val offline = dialog()
        dialogView().type("Discount amount", "1.00")
        offline.press()
        waitFor { texts(dialogView()).any { it.startsWith("No internet.") } }
        assertTrue(offline.isShowing)
        // A server's approval that carries no approval id keeps the discount with none.
        DiscountApprovalCallback(t.activity, 100, "Regular customer", offline, form.field("Administrator password"))(
            Result.success(JSONObject().put("approvedBy", "Dana Admin")),
        )
        assertNull(t.activity.discount.value!!.approvalId)
    }

    @Test
    fun checkoutRefusesBadEntriesAndKeepsTheDialog() {
        val t = start()
        t.root.click("Tea · ")
        t.root.click("Checkout")
        val d = dialog()
        val f = dialogView()
        // Types the value, presses the positive button, and expects that field's error with the
        // dialog still open.
        fun refused(hint: String, value: String, error: String) {
            f.type(hint, value)
            d.press()
            assertEquals(error, f.field(hint).error?.toString())
            assertTrue(d.isShowing)
        }
        // The basket is one tea at 10.00, so 9.99 is short.
        refused("Amount received", "9.99", "Enter at least KES 10.00")
        // The second payment method is not cash, so any amount over the total is refused.
        views(f).filterIsInstance<Spinner>().single().setSelection(1)
        refused("Amount received", "10.01", "Only cash can be more than the total")
        views(f).filterIsInstance<Spinner>().single().setSelection(0)
        refused("Receipt email (optional)", "buyer@", "Enter a valid email address")
        f.type("Receipt email (optional)", "")
        refused("Text receipt to phone (optional)", "12ab", "Enter a phone number")
        d.press(DialogInterface.BUTTON_NEGATIVE)
        // Store.checkout's own rule: a discount never takes the total below zero.
        t.root.click("Discount")
        dialogView().type("Discount amount", "15.00")
        dialog().press()
        t.root.click("Checkout")
        val again = dialog()
        again.press()
        waitFor { texts(dialogView()).contains("The discount is more than the basket total") }
        assertTrue(again.isShowing)
        assertEquals(0, t.activity.db.pendingCount())
    }

    @Test
    fun checkoutRecordsTheSaleWithEveryReceiptChoice() {
        // Two teas give a subtotal of 39.98 and tax of 3.2984, which rounds half up to 3.30, so
        // the total is 43.28. Paying 50.00 in cash leaves 6.72 change.
        val t = start(price = 1999, taxBps = 825)
        ShadowSmsManager.setDefaultSmsSubscriptionId(1)
        t.root.click("Tea · ")
        t.root.click("+")
        t.root.click("Checkout")
        val f = dialogView()
        f.type("Amount received", "50.00")
        f.type("Receipt email (optional)", "buyer@example.com")
        f.type("Text receipt to phone (optional)", "0712 345 678")
        f.box("Print receipt").isChecked = true
        f.box("Share PDF receipt").isChecked = true
        dialog().press()
        // The till asks for SMS permission; the sale completes once it is answered.
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(t.activity).lastRequestedPermission.requestedPermissions.single())
        shadowOf(t.activity.application).grantPermissions(Manifest.permission.SEND_SMS)
        t.activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.SEND_SMS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor { texts(dialogView()).any { "Receipt R-" in it } }
        val receipt = texts(dialogView()).joinToString("\n")
        assertTrue(receipt, "Total KES 43.28\nPaid CASH KES 50.00 · Change KES 6.72" in receipt)
        // The phone is used with its spaces removed. The email waits for the next sync, after
        // which the server's outbox holds it.
        assertTrue("Texting the receipt to 0712345678.\nReceipt will be emailed to buyer@example.com when this sale syncs." in receipt)
        assertEquals("0712345678", t.sms().destinationAddress)
        assertEquals("com.lanlero.retailpos.receipts", sharedPdf(t).authority)
        assertTrue(t.activity.cart.isEmpty())
        t.sync()
        assertEquals("buyer@example.com", t.server.outbox.single().getString("to"))
        t.root.click("Tea · ")
        t.root.click("Checkout")
        // The print choice carries over to the next checkout.
        assertTrue(dialogView().box("Print receipt").isChecked)
    }

    @Test
    fun receiptOfASyncedSalePrintsSharesTextsAndEmails() {
        val t = start()
        ShadowSmsManager.setDefaultSmsSubscriptionId(1)
        shadowOf(t.activity.application).grantPermissions(Manifest.permission.SEND_SMS)
        t.root.click("Tea · ")
        t.sell()
        dialog().press()
        t.sync()
        val r = t.openReceipt()
        val shown = dialog()
        r.click("Print")
        // A failed print would show a new alert, so the latest dialog must still be the receipt.
        assertSame(shown, dialog()) // no failure alert
        assertTrue(t.activity.cacheDir.resolve("receipts").list()!!.single().endsWith(".pdf"))
        r.click("PDF")
        assertTrue(sharedPdf(t).toString().startsWith("content://com.lanlero.retailpos.receipts/"))
        r.click("Text")
        dialogView().type("Customer phone", "+254712345678")
        dialog().press()
        assertEquals("+254712345678", t.sms().destinationAddress)
        assertEquals("Texting the receipt to +254712345678.", ShadowToast.getTextOfLatestToast())
        // Firing the SMS's sent intent with RESULT_OK makes the till confirm with a second toast.
        t.sms().sentIntents.last().send(t.activity, Activity.RESULT_OK, null)
        idle()
        assertEquals("Receipt texted to +254712345678", ShadowToast.getTextOfLatestToast())
        r.click("Email")
        dialogView().type("Customer email", "buyer@example.com")
        dialog().press()
        waitFor { ShadowToast.getTextOfLatestToast() == "Receipt emailed to buyer@example.com" }
        assertTrue(t.server.outbox.single().getString("body").contains("Total KES 10.00"))
    }

    @Test
    fun managerVoidsASaleWhichLeavesTheTotals() {
        val t = start("MANAGER")
        t.root.click("Tea · ")
        t.root.click("+")
        t.sell()
        // Closes the receipt dialog before syncing.
        dialog().press()
        t.sync()
        t.openReceipt().click("Void sale")
        val d = dialog()
        // Pressing with an empty reason is refused.
        d.press()
        assertEquals("Give a reason", dialogView().field("Reason").error?.toString())
        dialogView().type("Reason", "Returned unopened")
        d.press()
        waitFor { !d.isShowing }
        assertEquals("Sale voided. Stock refreshes during sync.", ShadowToast.getTextOfLatestToast())
        // Selling two teas took stock from 5 to 3. The void clears today's totals, and a later
        // sync restores stock to 5.
        assertTrue(texts(t.root).any { it.startsWith("Total KES 0.00 · 0 receipts") })
        waitFor { t.activity.db.products().single().stock == 5L }
        assertTrue(texts(t.openReceipt()).any { it.contains("VOIDED: Returned unopened") })
    }
}
