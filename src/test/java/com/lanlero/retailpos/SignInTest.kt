package com.lanlero.retailpos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(PosTestRunner::class)
class SignInTest {
    @Test
    fun signsInAtShopServerAddress() {
        val till = Till()
        assertEquals("admin", till.activity.user!!.getString("username"))
        assertTrue(texts(till.root).any { it.startsWith("Demo Shop") })
        till.server.stop()
    }
}
