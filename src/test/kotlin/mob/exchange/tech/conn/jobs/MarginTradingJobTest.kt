package mob.exchange.tech.conn.jobs

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.login.LoginFragment
import mob.exchange.tech.conn.ui.fragments.auth.otp.login.LoginOtpFragment
import mob.exchange.tech.conn.ui.fragments.auth.pin.PinFragment
import mob.exchange.tech.conn.ui.fragments.auth.view.PasswordView
import mob.exchange.tech.conn.ui.fragments.auth.view.email.EmailView
import mob.exchange.tech.stubserver.StubServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.margin.transfer.TransferMarginFragment
import mob.exchange.tech.conn.ui.fragments.trades.TradesFragment
import mob.exchange.tech.conn.ui.fragments.trades.margin.MarginExchangeFragment
import mob.exchange.tech.conn.ui.fragments.trades.margin.position.MarginPositionFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The app lets only a 2FA account in (without one it asks to create it first): turns on 2FA for the seeded demo user on
 * stubs/server, then logs in through the login form, the 2FA code and the PIN screen.
 */
fun AppTest.logInDemoWith2fa() {
    fun call(path: String, body: String, bearer: String? = null): JsonObject {
        val request = Request.Builder().url(AppTest.server.baseUrl() + path).header("X-API-KEY", AppTest.server.apiKey())
            .apply { bearer?.let { header("Authorization", "Bearer $it") } }.post(body.toRequestBody("application/json".toMediaType())).build()
        return OkHttpClient().newCall(request).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
    }
    val token = call("account/auth", """{"email":"demo@example.com","password":"Demo12345!"}""")["access_token"].asString
    val created = call("account/totp/create", "{}", token)
    val secret = created["otp_link"].asString.substringAfter("secret=")
    call("account/totp/activate", """{"otp_id":"${created["otp_id"].asString}","passcode":"${StubServer.totpCode(secret)}"}""", token)
    OkHttpClient().newCall(Request.Builder().url(AppTest.server.baseUrl() + "account/totp/confirm?token=" +
        AppTest.server.latestToken("demo@example.com", "totp_confirm")).header("X-API-KEY", AppTest.server.apiKey()).build()).execute().close()

    waitUntil(60) { view<View>(R.id.bottom_nav)?.visibility == View.VISIBLE }
    view<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId = R.id.account_menu_item
    waitUntil { Navigation.getCurrentFragment() is LoginRegFragment }
    val login = (Navigation.getCurrentFragment() as LoginRegFragment).childFragmentManager.fragments
        .filterIsInstance<LoginFragment>().first().requireView()
    login.findViewById<EmailView>(R.id.viewEmail).text = "demo@example.com"
    login.findViewById<PasswordView>(R.id.viewPassword).text = "Demo12345!"
    login.findViewById<View>(R.id.btnLogin).findViewById<View>(R.id.button).performClick()
    waitUntil { Navigation.getCurrentFragment() is LoginOtpFragment }
    val otp = Navigation.getCurrentFragment()!!.requireView()
    otp.findViewById<EditText>(R.id.etOtp).setText(StubServer.totpCode(secret))
    otp.findViewById<View>(R.id.btnConfirm).findViewById<View>(R.id.button).performClick()
    waitUntil(30) { Navigation.getCurrentFragment() is PinFragment }
    repeat(2) { enterPin("1379") }
    waitUntil { Settings.isLogin() && Navigation.getActiveFlow() == FlowTag.HOME }
}

@Config(qualifiers = "w411dp-h891dp")
class MarginTradingJobTest : AppTest() {

    private fun spotUsdt() = RXCache.spotBalances["USDT"]?.available?.toDouble() ?: 0.0

    @Test
    fun `margin added from the trading account buys a position that closes back, an order beyond the margin is refused`() {
        logInDemoWith2fa()
        view<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId = R.id.trades_menu_item
        waitUntil { Navigation.getCurrentFragment() is TradesFragment }
        val trades = Navigation.getCurrentFragment() as TradesFragment
        trades.requireView().findViewById<ViewPager>(R.id.vpExchange).currentItem = 1 // margin
        waitUntil { trades.childFragmentManager.fragments.any { it is MarginExchangeFragment && it.isResumed } }
        val margin = trades.childFragmentManager.fragments.first { it is MarginExchangeFragment } as MarginExchangeFragment
        // The screen's view is made again when the user comes back to it.
        fun screen() = margin.requireView()

        // No margin yet: add margin opens the transfer from the trading account; 100 USDT moves in.
        waitUntil { spotUsdt() == 5000.0 }
        screen().findViewById<View>(R.id.btnAddMargin).performClick()
        waitUntil { Navigation.getCurrentFragment() is TransferMarginFragment }
        val tab = (Navigation.getCurrentFragment() as Fragment).childFragmentManager.fragments.first { it.isResumed }.requireView()
        waitUntil { tab.findViewById<EditText>(R.id.etAmount).text.toString() == "5000" }
        tab.findViewById<EditText>(R.id.etAmount).setText("100")
        tab.findViewById<View>(R.id.btnTransfer).performClick()
        waitUntil { spotUsdt() == 4900.0 }
        Navigation.goBack()
        waitUntil { screen().findViewById<TextView>(R.id.tvMarginValue).text.toString() == "100 USDT" }

        val buy = margin.childFragmentManager.findFragmentById(R.id.fragmentBuy)!!.requireView()
        fun order(amount: String) {
            buy.findViewById<EditText>(R.id.etPrice).setText("31000")
            buy.findViewById<EditText>(R.id.etAmount).setText(amount)
            buy.findViewById<View>(R.id.btnBuySell).performClick()
        }
        // Mistake: 1 BTC needs far more than 100 USDT of margin at ×10; the order is refused.
        order("1")
        waitUntil { texts().any { it.contains("rejected: Insufficient funds") } }

        order("0.01")
        waitUntil { margin.childFragmentManager.findFragmentById(R.id.marginPositionContainer)?.view
            ?.findViewById<TextView>(R.id.tvShortLong)?.text?.toString() == "0.01 BTC" }
        val position = margin.childFragmentManager.findFragmentById(R.id.marginPositionContainer) as MarginPositionFragment
        position.requireView().findViewById<View>(R.id.btnClose).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnPlaceOrder).performClick()
        // Closing settles: the account's margin (less fees, plus the move's profit or loss) goes back to the trading account.
        waitUntil { screen().findViewById<TextView>(R.id.tvMarginValue).text.toString() == "0" && spotUsdt() > 4990.0 }
        assertTrue(spotUsdt() < 5000.0 + 10)
    }
}
