package mob.exchange.tech.conn.jobs

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.ui.fragments.account.AccountFragment
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.login.LoginFragment
import mob.exchange.tech.conn.ui.fragments.auth.otp.login.LoginOtpFragment
import mob.exchange.tech.conn.ui.fragments.auth.otp.manage.TwoFaListFragment
import mob.exchange.tech.conn.ui.fragments.auth.pin.PinFragment
import mob.exchange.tech.conn.ui.fragments.auth.view.PasswordView
import mob.exchange.tech.conn.ui.fragments.auth.view.email.EmailView
import mob.exchange.tech.conn.ui.fragments.home.view.settings.SettingsFragment
import mob.exchange.tech.stubserver.StubServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** On a phone-sized screen (Robolectric's default is smaller than the account screen's header). */
@Config(qualifiers = "w411dp-h891dp")
class LoginJobTest : AppTest() {

    @Test
    fun `login with 2FA from the account tab keeps the session, makes API keys and shows balances, refreshes an expired token unnoticed, then logs out, after a wrong password and a wrong code are refused`() {
        val email = "login2fa@example.com"
        val password = "Login12345!"
        val secret = userWith2fa(email, password)

        // The mistake: a wrong password is refused with the invalid-data error under the form, and no session is kept.
        val login = submitLogin(email, "Wrong12345!")
        waitUntil { login.findViewById<TextView>(R.id.tvError).visibility == View.VISIBLE }
        assertFalse(Settings.isLogin())

        // The other mistake: a code that is not the authenticator's is refused under the 2FA field.
        submitLogin(email, password)
        enterOtp(StubServer.totpCode(secret).map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        waitUntil { Navigation.getCurrentFragment()!!.requireView().findViewById<View>(R.id.tvError).visibility == View.VISIBLE }
        assertFalse(Settings.isLogin())
        // The right code; a new session asks for a PIN (entered twice) before home opens.
        passOtpAndPin(secret)
        assertTrue(Settings.getAccessToken().isNotEmpty() && Settings.publicKey().isNotEmpty())

        view<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId = R.id.account_menu_item
        waitUntil { Navigation.getCurrentFragment() is AccountFragment }
        // The seed balances (USDT 10000 in the wallet, among others) reach the list.
        val list = Navigation.getCurrentFragment()!!.requireView().findViewById<RecyclerView>(R.id.balances)
        waitUntil(30) { texts(list).any { it.contains("USDT") } }
        assertEquals(FlowTag.ACCOUNT, Navigation.getActiveFlow())

        // Settings (home's settings button): once the access token has expired on the server, the 2FA list still
        // loads, the token refreshed on the way (POST /session/access_token/refresh) and the session kept.
        view<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId = R.id.home_menu_item
        waitUntil { Navigation.getActiveFlow() == FlowTag.HOME }
        view<View>(R.id.btn_settings_home_main)!!.performClick()
        waitUntil { Navigation.getCurrentFragment() is SettingsFragment }
        val stale = Settings.getAccessToken()
        server.passTime(901)
        Navigation.getCurrentFragment()!!.requireView().findViewById<View>(R.id.btn_otp).performClick()
        waitUntil { Navigation.getCurrentFragment() is TwoFaListFragment }
        waitUntil { recyclerRows(Navigation.getCurrentFragment()!!.requireView()) == 1 }
        assertTrue(Settings.isLogin() && Settings.getAccessToken() != stale)
        activity.onBackPressed()

        // Logout from settings through the confirmation dialog ends the session, on the server too.
        val session = Settings.getSession()
        waitUntil { Navigation.getCurrentFragment() is SettingsFragment }
        Navigation.getCurrentFragment()!!.requireView().findViewById<View>(R.id.btn_logout_settings).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_log_out).performClick()
        waitUntil { !Settings.isLogin() }
        call("POST", "session/access_token/refresh", """{"session":"$session"}""", code = 420)
    }

    companion object {
        /** Registers and confirms a user on stubs/server and turns on 2FA for it; returns the TOTP secret. */
        fun userWith2fa(email: String, password: String): String {
            call("POST", "account/register", """{"email":"$email","password":"$password"}""")
            call("GET", "account/email/confirm?token=" + AppTest.server.latestToken(email, "email_confirm"))
            val token = call("POST", "account/auth", """{"email":"$email","password":"$password"}""")["access_token"].asString
            val created = call("POST", "account/totp/create", "{}", token)
            val secret = created["otp_link"].asString.substringAfter("secret=")
            call("POST", "account/totp/activate", """{"otp_id":"${created["otp_id"].asString}","passcode":"${StubServer.totpCode(secret)}"}""", token)
            call("GET", "account/totp/confirm?token=" + AppTest.server.latestToken(email, "totp_confirm"))
            return secret
        }

        fun call(method: String, path: String, body: String? = null, bearer: String? = null, code: Int = 200): JsonObject {
            val request = Request.Builder().url(AppTest.server.baseUrl() + path).header("X-API-KEY", AppTest.server.apiKey())
                .apply { bearer?.let { header("Authorization", "Bearer $it") } }
                .method(method, body?.toRequestBody("application/json".toMediaType())).build()
            OkHttpClient().newCall(request).execute().use {
                assertEquals(path, code, it.code)
                return JsonParser.parseString(it.body!!.string()).asJsonObject
            }
        }
    }
}

/** Account tab → login form: types [email] and [password] and submits; returns the form. */
fun AppTest.submitLogin(email: String, password: String): View {
    if (Navigation.getCurrentFragment() !is LoginRegFragment) {
        waitUntil(60) { view<View>(R.id.bottom_nav)?.visibility == View.VISIBLE }
        view<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId = R.id.account_menu_item
        waitUntil { Navigation.getCurrentFragment() is LoginRegFragment }
    }
    val login = (Navigation.getCurrentFragment() as LoginRegFragment).childFragmentManager.fragments
        .filterIsInstance<LoginFragment>().first().requireView()
    login.findViewById<EmailView>(R.id.viewEmail).text = email
    login.findViewById<PasswordView>(R.id.viewPassword).text = password
    login.findViewById<View>(R.id.btnLogin).findViewById<View>(R.id.button).performClick()
    return login
}

/** On the login's 2FA screen: types [code] and confirms. */
fun AppTest.enterOtp(code: String) {
    waitUntil { Navigation.getCurrentFragment() is LoginOtpFragment }
    val otp = Navigation.getCurrentFragment()!!.requireView()
    otp.findViewById<EditText>(R.id.etOtp).setText(code)
    otp.findViewById<View>(R.id.btnConfirm).findViewById<View>(R.id.button).performClick()
}

/** From the login's 2FA screen: the authenticator's code for [secret], then a new PIN twice; waits for home. */
fun AppTest.passOtpAndPin(secret: String, pin: String = "1379") {
    enterOtp(StubServer.totpCode(secret))
    waitUntil(30) { Navigation.getCurrentFragment() is PinFragment }
    repeat(2) { enterPin(pin) }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    waitUntil { Settings.isLogin() && Navigation.getActiveFlow() == FlowTag.HOME }
}

/** Logs in a user with 2FA through the login form, the code and a new PIN. */
fun AppTest.logInWith2fa(email: String, password: String, secret: String) {
    submitLogin(email, password)
    passOtpAndPin(secret)
}
