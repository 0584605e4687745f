/*
 * Checks the reports and home screens against sales made directly through the till's database,
 * reading the screen as a flat list of texts. Most tests call sell(), which creates the Till, two
 * products and two cash sales, so till is set before stop() shuts its stub server down. The rows
 * getter re-reads the screen on each access, so it reflects whatever the last click rendered.
 * Exported CSV files are read back through the share chooser that the till starts.
 */
package com.lanlero.retailpos

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.Intent
import android.net.Uri
import android.view.View
import java.time.LocalDate
import java.util.Collections.indexOfSubList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(PosTestRunner::class)
class ReportsTest {
    private lateinit var till: Till
    private val rows get() = texts(till.root)
    private val today = LocalDate.now().toString()
    /**
     * Passes only when the cells appear next to each other in exactly this order, which is how one
     * table row flattens; on failure the message prints every row.
     */
    private fun shows(vararg cells: String) = assertTrue(rows.toString(), indexOfSubList(rows, cells.toList()) >= 0)

    @After fun stop() = till.server.stop()

    /**
     * Prices are in cents: Cola at 10000 is KES 100.00, and cost is three fifths of price, 6000,
     * so Cola earns 40.00 a unit and Bread 20.00. Each gets stock 10, and the two sales sell 3
     * Cola and 1 Bread. That gives 350.00 over 2 receipts, 4 items, an average of 175.00, a profit
     * of 140.00 and 7 Cola left.
     */
    private fun sell(): Map<String, Product> {
        till = Till()
        val (db, u) = till.activity.db to till.activity.user!!
        listOf("Cola" to 10000L, "Bread" to 5000L).forEach { (name, price) -> db.saveProduct(u, null, name.uppercase(), name, price, price * 3 / 5, 0, 8) }
        val p = db.products().associateBy { it.name }
        p.values.forEach { db.changeStock(u, it, 10, "") }
        db.checkout(u, mapOf(p["Cola"]!!.id to 2, p["Bread"]!!.id to 1), "CASH", 25000)
        db.checkout(u, mapOf(p["Cola"]!!.id to 1), "CASH", 10000)
        return p
    }

    private fun sharedCsv(): String {
        // The started activity is the share chooser, and the file travels in the stream extra of
        // the wrapped send intent. Reading nextStartedActivity also removes it from Robolectric's
        // queue.
        val send = shadowOf(till.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        return till.activity.contentResolver.openInputStream(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!)!!.reader().use { it.readText() }
    }

    @Test
    fun homeShowsTodayAndNavigates() {
        sell()
        till.open("Home")
        assertTrue(rows.any { it.endsWith(", Dana") } && rows.any { it.endsWith(" · Demo Shop") })
        assertTrue(rows.containsAll(listOf("TODAY'S SALES", "KES 350.00", "7 left", "3 sold")))
        till.root.click("Restock")
        // Cola has 7 left against Bread's 9, and Restock opens a dialog titled with Cola's name.
        assertEquals("Cola", shadowOf(dialog()).title.toString())
        for ((button, tab) in listOf("Inventory" to "Inventory", "Reports" to "Reports", "New sale" to "Sell")) {
            till.open("Home")
            till.root.click(button)
            assertEquals(tab, till.activity.tab)
        }
    }

    @Test
    fun salesSummaryAndByProductFollowTheDateRange() {
        sell()
        till.open("Reports")
        shows("Sales $today to $today", "Total KES 350.00 · 2 receipts · 4 items · average KES 175.00 · profit KES 140.00")
        shows("Bread", "BREAD", "1", "KES 50.00", "KES 20.00", "Cola", "COLA", "3", "KES 300.00", "KES 120.00", "Total", "", "4", "KES 350.00", "KES 140.00")
        // The first range is valid and has no sales. The other two, an impossible date and a start
        // after the end, must raise the error and leave the January range showing, which the
        // shared assertion below checks.
        for ((from, to) in listOf("2020-01-01" to "2020-01-31", "2020-02-30" to "2020-03-01", "2020-02-01" to "2020-01-31")) {
            till.root.type("From (YYYY-MM-DD)", from)
            till.root.type("To (YYYY-MM-DD)", to)
            till.root.click("Apply")
            if (from != "2020-01-01") assertEquals("Enter a valid date range in YYYY-MM-DD format.", shadowOf(dialog()).message.toString())
            shows("Sales 2020-01-01 to 2020-01-31", "Total KES 0.00 · 0 receipts · 0 items · average KES 0.00 · profit KES 0.00")
        }
    }

    @Test
    fun receiptsListOpensAReceipt() {
        sell()
        till.open("Reports")
        till.root.click("Receipts")
        shadowOf(dialog()).clickOnItem(0)
        idle()
        val latest = till.activity.db.sales(till.activity.user!!, "0", "9").first().getString("receipt")
        assertTrue(texts(dialogView()).any { it.contains("Receipt $latest\n") })
    }

    @Test
    fun stockMovementReportExportsCsv() {
        val p = sell()
        // Bread is damaged and renamed after the sales, yet its movements stay on one row: 10
        // added, 1 sold and 2 removed leave 7 closing.
        till.activity.db.changeStock(till.activity.user!!, p["Bread"]!!, -2, "Damaged")
        till.activity.db.saveProduct(till.activity.user!!, p["Bread"], "BREAD", "Bread, white", 5000, 3000, 0, 8)
        till.open("Reports")
        shows("Bread, white", "BREAD", "0", "10", "1", "2", "7")
        till.root.click("Export stock movement")
        // The comma in the new name makes the CSV quote that cell, and every row ends with CRLF.
        assertEquals("Product,SKU,Opening,Added,Sold,Removed,Closing\r\n\"Bread, white\",BREAD,0,10,1,2,7\r\nCola,COLA,0,10,3,0,7", sharedCsv())
    }

    @Test
    fun invoiceReportPagesOpensDetailsAndSharesCsv() {
        till = Till()
        val a = till.activity
        a.billingRequest("customers", JSONObject().put("id", "c1").put("name", "Ann, Co").put("phone", "0700").put("email", ""))
        // There are 101 invoices of 1000 cents each, billing KES 1,010.00. Only the first has 400
        // paid, so 1,006.00 is due and that invoice shows as Part paid.
        for (i in 0..100) a.billingRequest("invoices", JSONObject().put("id", "inv-%03d-test".format(i)).put("customerId", "c1")
            .put("description", "Goods").put("amount", 1000).put("paid", if (i == 0) 400 else 0).put("method", "CASH"))
        till.open("Reports")
        // The invoice report fills in asynchronously, so the test waits for the count line before
        // it reads the totals.
        waitFor { rows.contains("101 invoices · KES") }
        shows("Billed KES 1,010.00 · Paid KES 4.00 · Due KES 1,006.00")
        shows("INV-000-TEST", today, "10.00", "4.00", "6.00", "Part paid")
        assertFalse(rows.contains("Previous"))
        till.root.click("Next")
        waitFor { rows.contains("INV-100-TEST") }
        assertFalse(rows.contains("Next"))
        till.root.click("Share this page as CSV")
        assertEquals("Customer,Invoice,Issued,Billed,Paid,Due,Status,Invoice ID\r\n\"Ann, Co\",INV-100-TEST,$today,10.00,0.00,10.00,Unpaid,inv-100-test", sharedCsv())
        (views(till.root).first { it is android.widget.TextView && it.text == "INV-100-TEST" }.parent as View).performClick()
        waitFor { ShadowDialog.getLatestDialog()?.let { texts(dialogView()).any { it.startsWith("Invoice INV-100-TEST\nAnn, Co") } } == true }
        dialog().press(BUTTON_NEGATIVE)
        waitFor { rows.contains("Previous") }
        till.root.click("Previous")
        waitFor { rows.contains("INV-000-TEST") }
    }

    @Test
    fun cashiersSeeNoProfitStockOrInvoiceReports() {
        till = Till("CASHIER")
        till.open("Home")
        assertTrue(rows.containsAll(listOf("YOUR SALES TODAY", "Up to date")))
        till.open("Reports")
        // A cashier's Reports tab must show no stock movement or invoice section and no text that
        // mentions profit.
        assertFalse(rows.any { it == "Stock movement" || it == "Customer invoices" || it.contains("profit") })
    }
}
