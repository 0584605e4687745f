// Starts the app in its host, Robolectric, against the stub server that is already running on the
// configured directory address (http://localhost:8765): PosApp and MainActivity start as on a
// device, the first screen is written to target/app-start.png and its visible text printed.
// Run: mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
package com.lanlero.retailpos.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import com.lanlero.retailpos.MainActivity
import com.lanlero.retailpos.PosTestRunner
import com.lanlero.retailpos.idle
import com.lanlero.retailpos.views
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

@RunWith(PosTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(views(root).filterIsInstance<TextView>().map { if (it.text.isEmpty()) it.hint ?: "" else it.text }
            .filter(CharSequence::isNotBlank).joinToString("\n"))
    }
}
