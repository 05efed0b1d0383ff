package mob.exchange.tech.conn

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.login.LoginFragment
import mob.exchange.tech.conn.ui.fragments.auth.otp.login.LoginOtpFragment
import mob.exchange.tech.conn.ui.fragments.auth.pin.PinFragment
import mob.exchange.tech.conn.ui.fragments.auth.view.PasswordView
import mob.exchange.tech.conn.ui.fragments.auth.view.email.EmailView
import java.time.Duration
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.ui.MainActivity
import mob.exchange.tech.stubserver.StubServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
        // Reading the lazy server starts it before the app, whose base URL points at it; later
        // tests reuse the same one.
        server
        // The device is online on Wi-Fi, and says so with the sticky broadcast a phone sends.
        val app = RuntimeEnvironment.getApplication()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        // The capabilities go on the active network, so checks of that network see Wi-Fi.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        // Sticky, so receivers registered after this still get it.
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // setup() creates, starts and resumes the activity and makes it visible.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stopApp() {
        // Koin is global, so it is stopped here to let the next test's App start it again.
        stopKoin()
    }

    /** Lets the main looper (its clock kept with real time) and the app's background work run until [done] holds. */
    fun waitUntil(seconds: Int = 20, done: () -> Boolean) {
        // The deadline is in wall-clock time, not looper time.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // Runs main-looper tasks due within 50 ms, and the sleep lets network and other
            // background threads move on in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(50)
        }
        fail("not reached in $seconds s")
    }

    /** Account tab → login form: types [email] and [password] and submits; returns the form. */
    fun submitLogin(email: String, password: String): View {
        // Navigation is skipped when the login screen is already current, e.g. when logging in
        // again after a failed attempt.
        if (Navigation.getCurrentFragment() !is LoginRegFragment) {
            // 60 s, as the app's first start takes longest before the bottom bar shows.
            waitUntil(60) { view<View>(R.id.bottom_nav)?.visibility == View.VISIBLE }
            tap(view(R.id.account_menu_item)!!)
            waitUntil { Navigation.getCurrentFragment() is LoginRegFragment }
        }
        // The form is a child fragment of LoginRegFragment; first() throws when it is not there.
        val login = (Navigation.getCurrentFragment() as LoginRegFragment).childFragmentManager.fragments
            .filterIsInstance<LoginFragment>().first().requireView()
        login.findViewById<EmailView>(R.id.viewEmail).text = email
        login.findViewById<PasswordView>(R.id.viewPassword).text = password
        // The login button is a wrapper, and the clickable view is its inner R.id.button.
        tap(login.findViewById<View>(R.id.btnLogin).findViewById(R.id.button))
        return login
    }

    /** On the login's 2FA screen: types [code] and confirms. */
    fun enterOtp(code: String) {
        waitUntil { Navigation.getCurrentFragment() is LoginOtpFragment }
        val otp = Navigation.getCurrentFragment()!!.requireView()
        otp.findViewById<EditText>(R.id.etOtp).setText(code)
        tap(otp.findViewById<View>(R.id.btnConfirm).findViewById(R.id.button))
    }

    /** From the login's 2FA screen: the authenticator's code for [secret], then a new PIN twice; waits for home. */
    fun passOtpAndPin(secret: String, pin: String = "1379") {
        // The code is computed when called, so it falls in the server's current TOTP window.
        enterOtp(StubServer.totpCode(secret))
        waitUntil(30) { Navigation.getCurrentFragment() is PinFragment }
        // The new PIN is typed twice: once to set it and once to confirm it.
        repeat(2) { enterPin(pin) }
        // Gives the screen's delayed transitions time to run before checking for home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitUntil { Settings.isLogin() && Navigation.getActiveFlow() == FlowTag.HOME }
    }

    /**
     * Logs a user in as a user does: account tab → login form → the authenticator's code → a new PIN twice → home.
     * By default a new user with 2FA on (the app asks every account for it) is made on the server first.
     */
    fun logIn(email: String = "trader@example.com", password: String = "Trader12345!",
              secret: String = userWith2fa(email, password)) {
        submitLogin(email, password)
        passOtpAndPin(secret)
    }

    /** Taps [pin] on the PIN screen's keyboard. */
    fun enterPin(pin: String) {
        val keys = Navigation.getCurrentFragment()!!.requireView().findViewById<ViewGroup>(R.id.keyboard_layout)
        for (digit in pin) {
            // Keys are FrameLayouts whose first child is a Button labelled with the digit; first()
            // throws when no key matches.
            tap((0 until keys.childCount).map { keys.getChildAt(it) }
                .first { it is FrameLayout && (it.getChildAt(0) as? Button)?.text == digit.toString() })
            // 300 ms after each digit lets the press be handled before the next one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        }
    }

    fun <T : View> view(id: Int): T? = activity.findViewById(id)

    /**
     * Taps [view] as a user does, once the screen has drawn: fails when it is not shown or has no width or height,
     * then clicks it (a row of a ListView or other AdapterView through its list, as a touch does).
     */
    fun tap(view: View) {
        // Runs pending layout first, so the size checks see measured values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // A view without an id has no resource name, so its toString is used in the messages.
        val name = runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault(view.toString())
        assertTrue("$name is not shown", view.isShown)
        assertTrue("$name is ${view.width}x${view.height}", view.width > 0 && view.height > 0)
        // A row of an AdapterView is clicked through performItemClick, so the list's item listener
        // runs as it would for a touch.
        val list = view.parent as? android.widget.AdapterView<*>
        if (list == null) view.performClick()
        else list.getPositionForView(view).let { list.performItemClick(view, it, list.getItemIdAtPosition(it)) }
    }

    /**
     * Depth-first over all TextViews, including buttons and edit fields, shown or hidden.
     */
    fun texts(root: View = activity.window.decorView): List<String> = when (root) {
        is android.widget.TextView -> listOf(root.text.toString())
        is android.view.ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Counts adapter items rather than rows on screen; the search does not go inside a
     * RecyclerView it has already counted.
     */
    fun recyclerRows(root: View = activity.window.decorView): Int = when (root) {
        is RecyclerView -> root.adapter?.itemCount ?: 0
        is android.view.ViewGroup -> (0 until root.childCount).sumOf { recyclerRows(root.getChildAt(it)) }
        else -> 0
    }

    companion object {
        /**
         * The port comes from the stub.port system property; without it the server cannot start.
         */
        val server: StubServer by lazy { StubServer.start(System.getProperty("stub.port").toInt()) }

        /** Registers and confirms [email] on stubs/server. */
        fun confirmedUser(email: String, password: String) {
            call("POST", "account/register", """{"email":"$email","password":"$password"}""")
            // The confirmation token is the server's latest one for this email.
            call("GET", "account/email/confirm?token=" + server.latestToken(email, "email_confirm"))
        }

        /** Registers and confirms a user on stubs/server and turns on 2FA for it; returns the TOTP secret. */
        fun userWith2fa(email: String, password: String): String {
            confirmedUser(email, password)
            // Logs in over the API for the access token that the 2FA calls need.
            val token = call("POST", "account/auth", """{"email":"$email","password":"$password"}""")["access_token"].asString
            val created = call("POST", "account/totp/create", "{}", token)
            // The secret is the rest of the otp link after "secret=".
            val secret = created["otp_link"].asString.substringAfter("secret=")
            // Activation needs a code that is current for the new secret.
            call("POST", "account/totp/activate", """{"otp_id":"${created["otp_id"].asString}","passcode":"${StubServer.totpCode(secret)}"}""", token)
            call("GET", "account/totp/confirm?token=" + server.latestToken(email, "totp_confirm"))
            return secret
        }

        fun call(method: String, path: String, body: String? = null, bearer: String? = null, code: Int = 200): JsonObject {
            val request = Request.Builder().url(server.baseUrl() + path).header("X-API-KEY", server.apiKey())
                .apply { bearer?.let { header("Authorization", "Bearer $it") } }
                .method(method, body?.toRequestBody("application/json".toMediaType())).build()
            OkHttpClient().newCall(request).execute().use {
                // Any status other than code fails with the path as the message; the body must be
                // a JSON object.
                assertEquals(path, code, it.code)
                return JsonParser.parseString(it.body!!.string()).asJsonObject
            }
        }
    }
}
