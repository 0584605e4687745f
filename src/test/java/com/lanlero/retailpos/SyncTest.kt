/*
 * Drives the sync between a signed-in till and a StubServer through WorkManager. Each test builds
 * a Till, which starts the stub server, seeds shop DEMO and signs in as admin. The @After hook
 * stops that server, so every test must assign till before anything can fail. The tests cover four
 * cases: a sign-in remembered across activity starts; ordered upload of local events, with changes
 * made on the server pulled back; a refused token that is cleared before the next run reports an
 * error; and an unreachable server that leaves the queued event pending.
 */
package com.lanlero.retailpos

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

@RunWith(PosTestRunner::class)
class SyncTest {
    private lateinit var till: Till

    @After
    fun stop() = till.server.stop()

    /**
     * Saves one product as the signed-in admin and returns it. single() requires it to be the only
     * product, so call this before any other product is added.
     */
    private fun soap(): Product {
        val db = till.activity.db
        val admin = till.activity.user!!
        db.saveProduct(admin, null, "SOAP-1", "Soap", 250, 100, 1600, 2, )
        return db.products().single()
    }

    @Test
    fun remembersTheSignedInUserAcrossStarts() {
        till = Till()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("admin", again.user!!.getString("username"))
        assertTrue(texts(again.window.decorView).contains("Cart"))
    }

    @Test
    fun uploadsTillEventsInOrderAndAppliesServerChanges() {
        till = Till()
        val db = till.activity.db
        val admin = till.activity.user!!
        val soap = soap()
        db.changeStock(admin, soap, 10, "Delivery")
        db.saveProduct(admin, null, "OLD-1", "Old stock", 100, 50, 0, 0)
        db.archiveProduct(admin, db.products().first { it.sku == "OLD-1" }.id)
        val sale = db.checkout(admin, mapOf(soap.id to 2), "CASH", 1000)
        till.sync()
        // The 10 added by changeStock less the 2 sold gives the 8 read back after the server's
        // snapshot is applied.
        assertEquals(8L, db.products().single().stock)

        // Another till of the same shop: a sale of its own, a void of ours, a new shop name; and a role change.
        val other = Connection(RuntimeEnvironment.getApplication())
        // A second Connection signs in on its own, so its session token is separate from the
        // till's.
        val session = other.fetch("${till.shop}/api/login", JSONObject().put("username", "admin").put("password", "admin-password")).getString("token")
        // Copies our sale's payload under a new receipt and time. Posted with a fresh event id,
        // the server records it as a further sale.
        val theirs = JSONObject(sale.toString()).put("receipt", "R-OTHER").put("createdAt", now())
        other.fetch("${till.shop}/api/events", JSONObject().put("id", uid()).put("type", "SALE").put("payload", theirs), "Authorization" to "Bearer $session")
        other.fetch("${till.shop}/api/sales/void", JSONObject().put("saleId", sale.getString("id")).put("reason", "Wrong item"), "Authorization" to "Bearer $session")
        other.fetch("${till.shop}/api/shop", JSONObject().put("name", "Corner Shop"), "Authorization" to "Bearer $session")
        // Changes the role only on the server, so the till can learn of it only from the next
        // snapshot.
        till.server.setRole("DEMO", "admin", "MANAGER")
        till.sync()

        val sales = db.sales(admin, "2000-01-01", "2100-01-01", includeVoided = true)
        // After the pull, only the other till's sale stays unvoided, and our own sale comes back
        // voided with the reason given.
        assertEquals(listOf("R-OTHER"), sales.filter { !it.optBoolean("voided") }.map { it.getString("receipt") })
        assertEquals("Wrong item", sales.single { it.optBoolean("voided") }.getString("voidReason"))
        assertEquals("Corner Shop", till.activity.connection.shopName)
        assertEquals("MANAGER", till.activity.connection.currentUser!!.getString("role"))
    }

    @Test
    fun aRefusedTokenIsDroppedAndTheUserMustSignInAgain() {
        till = Till()
        val connection = till.activity.connection
        val id = connection.currentId
        soap()
        // Stores a token the server never issued, so the next upload is refused with 401.
        RuntimeEnvironment.getApplication().getSharedPreferences("connection", 0).edit().putString("token:$id", "stale").commit()
        Sync.enqueue(till.activity)
        // The first refused run clears the token; the second run, with no token, records the
        // sign-in error.
        waitFor { connection.token(id).isEmpty() }
        Sync.enqueue(till.activity)
        waitFor { till.activity.db.errors().any { it.getString("error") == "This user must sign in online again" } }
        till.open("Home")
        assertTrue(texts(till.root).contains("Sync needs attention"))
        till.open("Settings")
        val shown = texts(till.root)
        val status = shown.indexOf(till.activity.connection.status)
        // Settings shows the status text followed by a line that ends with the recorded error.
        assertTrue(status >= 0 && shown[status + 1].endsWith(": This user must sign in online again"))
        // The product event is still queued after both refused runs.
        assertEquals(1, till.activity.db.pendingCount())
    }

    @Test
    fun anUnreachableServerLeavesWorkPending() {
        till = Till()
        // A first full sync lets the periodic run finish, so it cannot upload the product added
        // next.
        till.sync()
        soap()
        till.server.stop()
        // Clears the status so the wait below can pass only on a status set by this run.
        till.activity.connection.status = ""
        Sync.enqueue(till.activity)
        waitFor { till.activity.connection.status.startsWith("Offline") }
        assertEquals(1, till.activity.db.pendingCount())
    }
}
