package mob.exchange.tech.conn

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import java.time.Duration
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.ui.MainActivity
import mob.exchange.tech.stubserver.StubServer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.Shadows.shadowOf

/**
 * Starts stubs/server once per test JVM (BuildConfig points at it through the surefire properties), then the
 * manifest's App and MainActivity under Robolectric, as the program itself joins them.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    lateinit var activity: MainActivity

    @Before
    fun startApp() {
        server
        // The device is online on Wi-Fi, and says so with the sticky broadcast a phone sends.
        val app = RuntimeEnvironment.getApplication()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stopApp() {
        stopKoin()
    }

    /** Lets the main looper (its clock kept with real time) and the app's background work run until [done] holds. */
    fun waitUntil(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(50)
        }
        fail("not reached in $seconds s")
    }

    fun <T : View> view(id: Int): T? = activity.findViewById(id)

    fun texts(root: View = activity.window.decorView): List<String> = when (root) {
        is android.widget.TextView -> listOf(root.text.toString())
        is android.view.ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    fun recyclerRows(root: View = activity.window.decorView): Int = when (root) {
        is RecyclerView -> root.adapter?.itemCount ?: 0
        is android.view.ViewGroup -> (0 until root.childCount).sumOf { recyclerRows(root.getChildAt(it)) }
        else -> 0
    }

    companion object {
        val server: StubServer by lazy { StubServer.start(System.getProperty("stub.port").toInt()) }
    }
}
