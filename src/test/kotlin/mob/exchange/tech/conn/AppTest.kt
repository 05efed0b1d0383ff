package mob.exchange.tech.conn

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.login.LoginFragment
import mob.exchange.tech.conn.ui.fragments.auth.pin.PinFragment
import mob.exchange.tech.conn.ui.fragments.auth.view.PasswordView
import mob.exchange.tech.conn.ui.fragments.auth.view.email.EmailView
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

    /**
     * Logs [email] in as a user does: account tab → login form → (a new session asks for a PIN, entered twice) → home.
     * Accounts with 2FA are not for this path.
     */
    fun logIn(email: String = "demo@example.com", password: String = "Demo12345!", pin: String = "1379") {
        waitUntil(60) { view<View>(R.id.bottom_nav)?.visibility == View.VISIBLE }
        view<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId = R.id.account_menu_item
        waitUntil { Navigation.getCurrentFragment() is LoginRegFragment }
        val login = (Navigation.getCurrentFragment() as LoginRegFragment).childFragmentManager.fragments
            .filterIsInstance<LoginFragment>().first().requireView()
        login.findViewById<EmailView>(R.id.viewEmail).text = email
        login.findViewById<PasswordView>(R.id.viewPassword).text = password
        login.findViewById<View>(R.id.btnLogin).findViewById<View>(R.id.button).performClick()
        waitUntil(30) { Navigation.getCurrentFragment() is PinFragment }
        repeat(2) { enterPin(pin) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitUntil { Settings.isLogin() && Navigation.getActiveFlow() == FlowTag.HOME }
    }

    /** Taps [pin] on the PIN screen's keyboard. */
    fun enterPin(pin: String) {
        val keys = Navigation.getCurrentFragment()!!.requireView().findViewById<ViewGroup>(R.id.keyboard_layout)
        for (digit in pin) {
            (0 until keys.childCount).map { keys.getChildAt(it) }
                .first { it is FrameLayout && (it.getChildAt(0) as? Button)?.text == digit.toString() }.performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        }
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
