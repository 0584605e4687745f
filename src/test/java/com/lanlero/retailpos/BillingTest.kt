/*
 * Robolectric UI tests for customer accounts: listing and adding customers, invoices created by
 * hand or from the till's cart, invoice details with SMS and share, and account payments. Each
 * test gets a fresh Till whose server already holds customer Ann with id c1. Tests add data
 * through billingRequest, then drive dialogs by their hints and button labels. Money is passed in
 * hundredths, so 10_000 shows as KES 100.00.
 */
package com.lanlero.retailpos

import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.Intent
import android.view.View
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(PosTestRunner::class)
class BillingTest {
    private val till = Till()
    private val ann = JSONObject().put("id", "c1").put("name", "Ann").put("phone", "0700111222")

    /**
     * JUnit builds a new instance for each test, so this runs every time and each test starts with
     * Ann and no invoices.
     */
    init { till.activity.billingRequest("customers", ann) }

    /**
     * Stops the till's server after every test so the next test starts with its own.
     */
    @After fun stop() = till.server.stop()

    /**
     * Posts an invoice for Ann with a fresh id. The response JSON carries the stored invoice,
     * whose created_at the details test reads.
     */
    private fun invoice(description: String, amount: Long, paid: Long = 0) = till.activity.billingRequest("invoices",
        JSONObject().put("id", uid()).put("customerId", "c1").put("description", description).put("amount", amount).put("paid", paid))

    /** Opens Customers and Ann's account. */
    private fun openAnn() {
        till.open("Customers")
        waitFor { texts(till.root).contains("Ann") }
        (views(till.root).first { it is android.widget.TextView && it.text == "Ann" }.parent as View).performClick()
        shown("Ann")
    }

    @Test
    fun listsAndAddsCustomers() {
        till.open("Customers")
        // A new customer owes nothing, so the row shows a zero due next to the phone.
        waitFor { texts(till.root).contains("0700111222 · Due KES 0.00") }
        till.root.click("Add customer")
        val sheet = dialog()
        dialogView().type("Name", "Ben Otieno")
        dialogView().type("Phone", "0711 000111")
        sheet.press()
        waitFor { texts(till.root).contains("0711 000111 · Due KES 0.00") }
        assertFalse(sheet.isShowing)
    }

    @Test
    fun showsInvoicesAndCreatesOne() {
        openAnn()
        dialogView().click("New invoice")
        val form = shown("New invoice for Ann")
        dialogView().type("Description", "Repairs")
        dialogView().type("Amount", "100")
        // Paying 150 against 100 owed must be refused with a field error while the form stays
        // open. 40 is then accepted, leaving 100 − 40 = 60 due.
        dialogView().type("Paid now", "150")
        form.press()
        assertNotNull(dialogView().field("Paid now").error)
        dialogView().type("Paid now", "40")
        form.press()
        shown("Ann")
        assertTrue(texts(dialogView()).contains("Balance due KES 60.00"))
        assertTrue(texts(dialogView()).any { it.endsWith("Repairs · KES 100.00 · paid KES 40.00 · due KES 60.00") })
    }

    @Test
    fun invoiceBillsTheTillsCart() {
        val (user, db) = till.activity.user!! to till.activity.db
        val id = db.saveProduct(user, null, "T1", "Tea", 25_000, 10_000, 1_600, 0)
        db.changeStock(user, db.products().single(), 5, "")
        till.sync()
        till.open("Sell")
        till.root.click("Tea · KES")
        till.root.click("Tea · KES")
        openAnn()
        dialogView().click("New invoice")
        val form = shown("New invoice for Ann")
        assertFalse(dialogView().field("Amount").isEnabled)
        // Two taps put two Teas at 25_000 (KES 250.00) in the cart, making 500.00. The locked
        // 580.00 adds 80.00, which is 16% of that, so the invoice amount is fixed to the cart's
        // total.
        assertEquals("580.00", dialogView().field("Amount").text.toString())
        form.press()
        shown("Ann")
        assertTrue(texts(dialogView()).contains("Balance due KES 580.00"))
        assertTrue(till.activity.cart.isEmpty())
        // Billing the cart empties it and takes two units from the five in stock. waitFor polls
        // until the stock shows 3.
        waitFor { db.products().single { it.id == id }.stock == 3L }
    }

    @Test
    fun invoiceDetailsMessageAndShare() {
        // The first ten characters of created_at are the label of the invoice row clicked next.
        val day = invoice("Repairs", 10_000, 3_000).getJSONObject("invoice").getString("created_at").take(10)
        openAnn()
        dialogView().click(day)
        val details = shown("Invoice details")
        val text = texts(dialogView()).first { "Amount due" in it }
        // Of the 100.00 total, 30.00 is paid, leaving 70.00 due.
        assertTrue(text, text.contains("Total KES 100.00\nPaid KES 30.00\nAmount due KES 70.00\n\nPayments\n"))
        dialogView().click("Message customer")
        shown("Message Ann").press()
        // The message button starts an SMS intent to Ann's phone with the invoice summary in its
        // body.
        val sms = shadowOf(till.activity).nextStartedActivity
        assertEquals("smsto:0700111222", sms.dataString)
        assertTrue(sms.getStringExtra("sms_body")!!.contains("Repairs, total KES 100.00, paid KES 30.00, due KES 70.00"))
        details.press(BUTTON_NEUTRAL)
        // The neutral button starts a chooser. Its wrapped intent must carry exactly the text the
        // details view shows.
        val share = shadowOf(till.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun recordsAccountPaymentOldestFirst() {
        invoice("Older", 6_000)
        invoice("Newer", 4_000)
        openAnn()
        dialogView().click("Record payment")
        val sheet = shown("Payment from Ann")
        // The amount defaults to the whole balance, 60.00 + 40.00 = 100.00. Entering 150 is
        // refused as more than is owed.
        assertEquals("100.00", dialogView().field("Amount received").text.toString())
        dialogView().type("Amount received", "150")
        sheet.press()
        assertNotNull(dialogView().field("Amount received").error)
        dialogView().type("Amount received", "80")
        sheet.press()
        val summary = shadowOf(shown("Payment recorded")).message.toString()
        // The 80 is allocated oldest first: 60.00 clears Older, the other 20.00 goes to Newer, and
        // 20.00 stays due. Each invoice is named by a 12-character id prefix.
        assertTrue(summary, Regex("Ann paid KES 80.00\nInvoice [0-9A-F-]{12} · Older  KES 60.00\n" +
            "Invoice [0-9A-F-]{12} · Newer  KES 20.00\nRemaining due  KES 20.00").matches(summary))
        assertFalse(sheet.isShowing)
    }
}
