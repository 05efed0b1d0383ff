package mob.exchange.tech.conn.jobs

import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.login.LoginFragment
import mob.exchange.tech.conn.ui.fragments.auth.otp.login.LoginOtpFragment
import mob.exchange.tech.conn.ui.fragments.auth.pin.PinFragment
import mob.exchange.tech.conn.ui.fragments.auth.view.PasswordView
import mob.exchange.tech.conn.ui.fragments.auth.view.email.EmailView
import mob.exchange.tech.stubserver.StubServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.account.AccountFragment
import mob.exchange.tech.conn.ui.fragments.converter.ConverterFragment
import mob.exchange.tech.conn.ui.fragments.converter.SelectCurrencyDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@Config(qualifiers = "w411dp-h891dp")
class ConverterJobTest : AppTest() {

    private fun current() = Navigation.getCurrentFragment()
    private fun text(id: Int) = view<TextView>(id)!!.text.toString()

    @Test
    fun `USDT converts one to one into two of its networks, more than held or zero is refused`() {
        logInWith2fa()
        view<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId = R.id.account_menu_item
        waitUntil { current() is AccountFragment }
        val balances = view<RecyclerView>(R.id.balances)!!
        waitUntil(30) { (0 until balances.childCount).any { balances.getChildAt(it).tag == "USDT" } }
        (0 until balances.childCount).map { balances.getChildAt(it) }.first { it.tag == "USDT" }
            .findViewById<View>(R.id.balance_convert_title).performClick()
        waitUntil { current() is ConverterFragment && text(R.id.tvAvailable) == "10000" }
        assertEquals("USDT20", text(R.id.toSideTw))

        fun convert(amount: String) {
            view<EditText>(R.id.etAmount)!!.setText(amount)
            view<View>(R.id.btnConvert)!!.performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        // The mistakes: more than the main balance, and zero, show the amount error and send nothing.
        for (wrong in listOf("10000.01", "0")) {
            convert(wrong)
            assertEquals(View.VISIBLE, view<View>(R.id.tvError)!!.visibility)
        }

        convert("100")
        assertEquals(View.GONE, view<View>(R.id.tvError)!!.visibility)
        waitUntil(30) { RXCache.balances["USDT20"]?.available?.toDouble() == 100.0 && RXCache.balances["USDT"]?.available?.toDouble() == 9900.0 }

        // The second pair: USDTRX picked in the currency dialog.
        view<View>(R.id.clTo)!!.performClick()
        val dialog = { (current() as ConverterFragment).parentFragmentManager.fragments.filterIsInstance<SelectCurrencyDialog>().firstOrNull()?.view }
        waitUntil { (dialog()?.findViewById<RecyclerView>(R.id.accountList)?.childCount ?: 0) > 1 }
        dialog()!!.findViewById<RecyclerView>(R.id.accountList).getChildAt(1).performClick()
        waitUntil { text(R.id.toSideTw) == "USDTRX" }
        convert("50")
        waitUntil(30) { RXCache.balances["USDTRX"]?.available?.toDouble() == 50.0 && RXCache.balances["USDT"]?.available?.toDouble() == 9850.0 }
    }
}

/**
 * Logs the seeded demo user in as the app asks: a login without 2FA only leads to creating one, so 2FA is turned on
 * at the account backend first, then the login form, the OTP screen and the PIN (twice) lead home.
 */
fun AppTest.logInWith2fa(email: String = "demo@example.com", password: String = "Demo12345!") {
    fun call(method: String, path: String, body: String? = null, bearer: String? = null): JsonObject {
        val request = Request.Builder().url(AppTest.server.baseUrl() + path).header("X-API-KEY", AppTest.server.apiKey())
            .apply { bearer?.let { header("Authorization", "Bearer $it") } }
            .method(method, body?.toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(request).execute().use { return JsonParser.parseString(it.body!!.string()).asJsonObject }
    }
    val token = call("POST", "account/auth", """{"email":"$email","password":"$password"}""")["access_token"].asString
    val created = call("POST", "account/totp/create", "{}", token)
    val secret = created["otp_link"].asString.substringAfter("secret=")
    call("POST", "account/totp/activate", """{"otp_id":"${created["otp_id"].asString}","passcode":"${StubServer.totpCode(secret)}"}""", token)
    call("GET", "account/totp/confirm?token=" + AppTest.server.latestToken(email, "totp_confirm"))

    waitUntil(60) { view<View>(R.id.bottom_nav)?.visibility == View.VISIBLE }
    view<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId = R.id.account_menu_item
    waitUntil { Navigation.getCurrentFragment() is LoginRegFragment }
    val login = (Navigation.getCurrentFragment() as LoginRegFragment).childFragmentManager.fragments
        .filterIsInstance<LoginFragment>().first().requireView()
    login.findViewById<EmailView>(R.id.viewEmail).text = email
    login.findViewById<PasswordView>(R.id.viewPassword).text = password
    login.findViewById<View>(R.id.btnLogin).findViewById<View>(R.id.button).performClick()
    waitUntil(30) { Navigation.getCurrentFragment() is LoginOtpFragment }
    val otp = Navigation.getCurrentFragment()!!.requireView()
    otp.findViewById<EditText>(R.id.etOtp).setText(StubServer.totpCode(secret))
    otp.findViewById<View>(R.id.btnConfirm).findViewById<View>(R.id.button).performClick()
    waitUntil(60) { Navigation.getCurrentFragment() is PinFragment }
    repeat(2) { enterPin("1379") }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    waitUntil { Settings.isLogin() && Navigation.getActiveFlow() == FlowTag.HOME }
}
