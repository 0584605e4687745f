/*
 * Checks start-up under Robolectric: the application enqueues one unique WorkManager job under
 * each sync name and the first screen offers sign-in. It also checks that Connection.directory
 * turns the 8080 address into 8765 but keeps any other value.
 */
package com.lanlero.retailpos

import android.os.Looper
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(PosTestRunner::class)
class StartTest {
    @Test
    fun appRegistersBothSyncsAndOpensOnSignIn() {
        val app = RuntimeEnvironment.getApplication()
        // Lets work posted to the main looper during start run before WorkManager is queried.
        shadowOf(Looper.getMainLooper()).idle()
        val work = WorkManager.getInstance(app)
        assertEquals(1, work.getWorkInfosForUniqueWork("retail-recovery").get().size)
        assertEquals(1, work.getWorkInfosForUniqueWork("retail-sync").get().size)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(texts(activity.window.decorView).contains("Sign in"))
    }

    @Test
    fun aFormerDirectoryMovesToTheConfiguredOne() {
        val connection = Connection(RuntimeEnvironment.getApplication())
        connection.directory = "http://localhost:8080"
        assertEquals("http://localhost:8765", connection.directory)
        connection.directory = "http://localhost:9000"
        assertEquals("http://localhost:9000", connection.directory)
    }
}
