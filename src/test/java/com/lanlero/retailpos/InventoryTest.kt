/*
 * Robolectric UI tests for the Inventory screen: paging and search, the cashier's read-only view,
 * adding and editing products, refused values that keep the form open, deletion, and the stock
 * adjustment sheet. Each test must create its Till first, since seed and every helper read
 * till.activity or till.root. Products are seeded straight into the database, then the tests check
 * visible rows, dialogs, toasts and reports. Prices are passed in hundredths, so 10000 is listed
 * as KES 100.00.
 */
package com.lanlero.retailpos

import android.content.DialogInterface.BUTTON_NEUTRAL
import android.view.View
import android.widget.TextView
import java.util.Collections.indexOfSubList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(PosTestRunner::class)
class InventoryTest {
    private lateinit var till: Till
    /**
     * Read again on every access, so it reflects whatever the screen shows at that moment.
     */
    private val rows get() = texts(till.root)
    /**
     * Returns the parent of the TextView holding the name, the view that takes clicks for that
     * product.
     */
    private fun card(name: String) = views(till.root).first { it is TextView && it.text.toString() == name }.parent as View
    /**
     * Message of the frontmost dialog, where refusals are shown.
     */
    private fun said() = shadowOf(dialog()).message.toString()

    @After fun stop() = till.server.stop()

    private fun seed(sku: String, name: String, stock: Int = 0) {
        val db = till.activity.db
        // Every seeded product is priced KES 100.00. Stock stays at zero unless a positive stock
        // is given.
        val id = db.saveProduct(till.activity.user!!, null, sku, name, 10000, 6000, 0, 2)
        if (stock > 0) db.changeStock(till.activity.user!!, db.products().first { it.id == id }, stock, "")
    }

    /**
     * Idles after the click so the product dialog is showing before it is returned.
     */
    private fun openProduct(name: String) = card(name).performClick().also { idle() }.let { dialog() }

    @Test
    fun listsSearchesAndLoadsMoreReadOnlyForCashiers() {
        till = Till()
        (100 downTo 0).forEach { seed("SKU-%03d".format(it), "Item %03d".format(it)) }
        till.open("Inventory")
        val shown = { rows.count { it.startsWith("Item ") } }
        assertEquals(100, shown())
        till.root.click("Load more")
        assertEquals(101, shown())
        // Search ignores case. "item" matches all 101 products, but only the first 100 are listed.
        // "sku-042" matches a single SKU.
        till.root.type("Search by name or SKU", "item")
        assertEquals(100, shown())
        till.root.type("Search by name or SKU", "sku-042")
        assertEquals(1, shown())
        assertTrue(rows.contains("SKU-042 · KES 100.00 · 0 in stock"))

        views(till.root).first { it.contentDescription == "Sign out" }.performClick()
        till.server.addUser("DEMO", "Sam Cashier", "cashier", "cashier-password", "CASHIER")
        till.signIn("cashier", "cashier-password")
        till.open("Inventory")
        // A cashier sees neither the Add product button nor clickable product cards.
        assertFalse(rows.contains("Add product") || card("Item 000").hasOnClickListeners())
    }

    @Test
    fun addsAProductWithOpeningStockAndEditsIt() {
        till = Till()
        till.open("Inventory")
        till.root.click("Add product")
        val form = dialog()
        listOf("SKU" to "COLA-1", "Name" to "Cola", "Price" to "120.50", "Cost" to "80", "Tax %" to "16",
            "Low-stock level" to "3", "Opening stock" to "12").forEach { (hint, value) -> dialogView().type(hint, value) }
        // The opening stock of 12 shows in the new row as soon as the form closes.
        form.press()
        waitFor { !form.isShowing }
        assertTrue(rows.contains("COLA-1 · KES 120.50 · 12 in stock"))

        val edit = openProduct("Cola")
        // The edit form shows tax with two decimals, so 16 reads as 16.00.
        assertEquals("16.00", dialogView().field("Tax %").text.toString())
        dialogView().type("Price", "125")
        edit.press()
        waitFor { !edit.isShowing }
        assertTrue(rows.contains("COLA-1 · KES 125.00 · 12 in stock"))
    }

    @Test
    fun refusedProductValuesShowAndKeepTheDialogOpen() {
        till = Till()
        seed("COLA-1", "Cola")
        till.open("Inventory")
        till.root.click("Add product")
        val form = dialog()
        val fields = form.window!!.decorView
        var last = form
        // Field changes accumulate across rounds. First, tax 150 fails the price check. Then, with
        // tax 0, the lower-case cola-1 still clashes with the seeded COLA-1. Last, a blank name is
        // refused.
        for ((changes, refusal) in listOf(mapOf("SKU" to "cola-1", "Name" to "Fanta", "Price" to "1", "Cost" to "1", "Tax %" to "150") to "Check prices", mapOf("Tax %" to "0") to "Another product already uses this SKU.",
            mapOf("SKU" to "FANTA-1", "Name" to " ") to "Name or SKU invalid")) {
            changes.forEach { (hint, value) -> fields.type(hint, value) }
            // -1 is DialogInterface.BUTTON_POSITIVE.
            form.getButton(-1).performClick()
            // Waits for a new refusal dialog rather than the one dismissed in the previous round.
            waitFor { dialog() !== last }
            last = dialog()
            assertTrue(said(), said().contains(refusal))
            last.dismiss()
            assertTrue(form.isShowing)
        }
        // None of the refused saves added a product.
        assertEquals(listOf("Cola"), till.activity.db.products().map { it.name })
    }

    @Test
    fun deletedProductLeavesListAndTillButStaysInReports() {
        till = Till()
        seed("COLA-1", "Cola", 5)
        // A cash sale of one Cola gives the product report history before it is deleted.
        till.activity.db.checkout(till.activity.user!!, mapOf(till.activity.db.products()[0].id to 1), "CASH", 10000)
        till.open("Inventory")
        val form = openProduct("Cola")
        dialogView().click("Delete product")
        assertEquals("Delete Cola?", shadowOf(dialog()).title.toString())
        dialog().press()
        waitFor { !form.isShowing }
        assertFalse(rows.contains("Cola"))
        till.open("Sell")
        assertFalse(rows.any { it.startsWith("Cola") })
        till.open("Reports")
        assertTrue(rows.containsAll(listOf("Cola", "Cola (deleted)")))
    }

    @Test
    fun stockSheetReceivesRemovesAndCounts() {
        till = Till()
        seed("COLA-1", "Cola", 10)
        till.open("Inventory")
        val form = openProduct("Cola")
        // The neutral button closes the product form and opens the stock sheet.
        form.press(BUTTON_NEUTRAL)
        assertFalse(form.isShowing)
        val sheet = dialog()
        val v = sheet.window!!.decorView
        val save = sheet.getButton(-1)
        assertEquals("Add", save.text)
        v.click("+5")
        // The save label follows the mode and quantity: Add, then Add 5 after +5.
        assertEquals("Add 5", save.text)
        // Saving a count equal to the stock on hand is refused, and so is removing 11 when 10 are
        // on hand. Each refusal comes as a message dialog while the sheet stays open.
        for ((mode, refusal) in listOf("Count" to "The count matches the stock on hand. Nothing to change.",
            "Remove" to "Only 10 on hand. You can't remove more than that.")) {
            v.click(mode)
            if (mode == "Remove") v.type("0", "11")
            assertEquals(if (mode == "Count") "Save count" else "Remove 11", save.text)
            save.performClick(); idle()
            assertEquals(refusal, said())
            dialog().dismiss()
        }
        // The sheet is still in Remove mode from the loop. Removing 3 as Damaged leaves 10 − 3 =
        // 7, which the toast and the row both show.
        v.type("0", "3")
        v.click("Damaged")
        save.performClick()
        waitFor { !sheet.isShowing }
        assertEquals("Cola: 7 on hand", ShadowToast.getTextOfLatestToast())
        assertTrue(rows.contains("COLA-1 · KES 100.00 · 7 in stock"))
        till.open("Reports")
        // indexOfSubList requires these seven cells to appear side by side, in this order, among
        // the Reports rows.
        assertTrue(indexOfSubList(rows, listOf("Cola", "COLA-1", "0", "10", "0", "3", "7")) >= 0)
    }
}
