package mob.exchange.tech.conn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn test -Dtest=Start`), not a test: stubs/server, then App and MainActivity under
 * Robolectric; once the splash has passed, the screen is saved to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTest() {

    @Test
    fun run() {
        // Bottom navigation turns visible only once the splash is gone and the main layout is up,
        // so this gets the longer limit.
        waitUntil(60) { view<View>(R.id.bottom_nav)?.visibility == View.VISIBLE }
        // A list with rows means data has arrived, so the saved picture is not an empty frame.
        waitUntil(30) { recyclerRows() > 0 }
        val root = activity.window.decorView
        // The bitmap matches the decor view's size; drawing real pixels needs the native graphics
        // mode set on the class.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MainActivity is up against ${server.baseUrl()}; screen saved to target/start.png")
    }
}
