package mob.exchange.tech.conn.jobs

import android.os.Looper
import android.view.View
import android.widget.CheckBox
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
import mob.exchange.tech.conn.ui.fragments.auth.pin.PinFragment
import mob.exchange.tech.conn.ui.fragments.auth.view.PasswordView
import mob.exchange.tech.conn.ui.fragments.auth.view.email.EmailView
import mob.exchange.tech.conn.ui.fragments.currency.detail.CurrencyDetailFragment
import mob.exchange.tech.conn.ui.views.CustomSearchView
import mob.exchange.tech.stubserver.StubServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import mob.exchange.tech.conn.domain.common.blockedWithdrawCurrencies
import mob.exchange.tech.conn.ui.fragments.account.BalanceRecyclerAdapter
import mob.exchange.tech.conn.ui.fragments.currency.detail.exchange_dialog.ExchangePairsDialog
import mob.exchange.tech.conn.ui.fragments.withdraw.DisabledWithdrawFragment
import mob.exchange.tech.conn.ui.fragments.withdraw.OfflineWithdrawFragment
import mob.exchange.tech.conn.ui.fragments.withdraw.WithdrawFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * Logs the demo user in through the login form, the 2FA code screen and the PIN screen, then opens the account tab.
 * The app has a user without 2FA create it first, so the demo user's authenticator is set up on the server beforehand.
 */
fun AppTest.logInToAccount(email: String = "demo@example.com", password: String = "Demo12345!") {
    fun call(method: String, path: String, body: String?, bearer: String? = null): JsonObject = OkHttpClient().newCall(
        Request.Builder().url(AppTest.server.baseUrl() + path).header("X-API-KEY", AppTest.server.apiKey())
            .apply { bearer?.let { header("Authorization", "Bearer $it") } }
            .method(method, body?.toRequestBody("application/json".toMediaType())).build()
    ).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
    val token = call("POST", "account/auth", """{"email":"$email","password":"$password"}""")["access_token"].asString
    val created = call("POST", "account/totp/create", "{}", token)
    val secret = created["otp_link"].asString.substringAfter("secret=")
    call("POST", "account/totp/activate", """{"otp_id":"${created["otp_id"].asString}","passcode":"${StubServer.totpCode(secret)}"}""", token)
    call("GET", "account/totp/confirm?token=" + AppTest.server.latestToken(email, "totp_confirm"), null)

    waitUntil(60) { view<View>(R.id.bottom_nav)?.visibility == View.VISIBLE }
    view<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId = R.id.account_menu_item
    waitUntil { Navigation.getCurrentFragment() is LoginRegFragment }
    val login = (Navigation.getCurrentFragment() as LoginRegFragment).childFragmentManager.fragments
        .filterIsInstance<LoginFragment>().first().requireView()
    login.findViewById<EmailView>(R.id.viewEmail).text = email
    login.findViewById<PasswordView>(R.id.viewPassword).text = password
    login.findViewById<View>(R.id.btnLogin).findViewById<View>(R.id.button).performClick()
    waitUntil { Navigation.getCurrentFragment() is LoginOtpFragment }
    val otp = Navigation.getCurrentFragment()!!.requireView()
    otp.findViewById<EditText>(R.id.etOtp).setText(StubServer.totpCode(secret))
    otp.findViewById<View>(R.id.btnConfirm).findViewById<View>(R.id.button).performClick()
    waitUntil(30) { Navigation.getCurrentFragment() is PinFragment }
    repeat(2) { enterPin("1379") }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    waitUntil { Settings.isLogin() && Navigation.getActiveFlow() == FlowTag.HOME }
    view<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId = R.id.account_menu_item
    waitUntil { Navigation.getCurrentFragment() is AccountFragment }
}

/** Rows of the account's balance list as the adapter binds them: currency name → main (wallet) balance text. */
fun AppTest.balanceRows(): Map<String, String> {
    val rv = view<RecyclerView>(R.id.balances)!!
    val adapter = rv.adapter as BalanceRecyclerAdapter
    return (0 until adapter.itemCount).associate { i ->
        val row = adapter.createViewHolder(rv, 0).also { adapter.bindViewHolder(it, i) }.itemView
        row.findViewById<TextView>(R.id.balance_currency).text.toString() to row.findViewById<TextView>(R.id.balance_avialable).text.toString()
    }
}

/** Taps the row of [rv] that shows [text], bound as the list binds it (whatever the screen's height). */
fun AppTest.tapRow(rv: RecyclerView, text: String) {
    @Suppress("UNCHECKED_CAST") val adapter = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    (0 until adapter.itemCount).map { i -> adapter.createViewHolder(rv, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView }
        .first { text in texts(it) }.performClick()
}

/** Opens [currency]'s detail screen by tapping its balance row. */
fun AppTest.openCurrency(currency: String) {
    tapRow(view(R.id.balances)!!, currency)
    waitUntil { (Navigation.getCurrentFragment() as? CurrencyDetailFragment)?.isResumed == true }
}

@Config(qualifiers = "w411dp-h891dp")
class AccountJobTest : AppTest() {

    private fun detail() = Navigation.getCurrentFragment()!!.requireView()

    @Test
    fun `account shows the total and balance rows, search narrows, currency detail enables actions, a blocked or offline withdraw says so`() {
        logInToAccount()
        waitUntil(30) { balanceRows().size == 5 && view<TextView>(R.id.text_view_balance)!!.text.toString() != "-.------" }
        assertEquals("BTC", view<TextView>(R.id.tvEstBalanceCurrency)!!.text.toString())
        assertTrue(view<TextView>(R.id.text_view_balance)!!.text.toString().toDouble() > 1.0)
        assertEquals(mapOf("USDT" to "10000", "DOGE" to "5000", "XRP" to "1000", "ETH" to "5", "BTC" to "0.5"), balanceRows())

        // Hiding empty balances is on at first: LTC, held nowhere, shows once it is turned off.
        view<CheckBox>(R.id.button_show_hide)!!.isChecked = false
        waitUntil { balanceRows()["LTC"] == "0" && balanceRows().size == 6 }
        // With nothing in the wallet, LTC's withdraw shows disabled and a tap stays put.
        openCurrency("LTC")
        waitUntil(30) { detail().findViewById<TextView>(R.id.tvMainBalance).text.isNotEmpty() }
        assertEquals(0.3f, detail().findViewById<View>(R.id.btnWithdraw).alpha)
        detail().findViewById<View>(R.id.btnWithdraw).performClick()
        waitUntil { true }
        assertTrue(Navigation.getCurrentFragment() is CurrencyDetailFragment)
        Navigation.goBack()
        waitUntil { Navigation.getCurrentFragment() is AccountFragment }
        view<CheckBox>(R.id.button_show_hide)!!.isChecked = true
        waitUntil { balanceRows().size == 5 }
        view<CustomSearchView>(R.id.search_view)!!.text = "bitc"
        waitUntil { balanceRows().keys == setOf("BTC") }
        view<CustomSearchView>(R.id.search_view)!!.text = ""
        waitUntil { balanceRows().size == 5 }

        // BTC: wallet and spot balances, every action enabled; the spot balance opens the BTC pairs.
        openCurrency("BTC")
        waitUntil(30) { detail().findViewById<TextView>(R.id.tvTradingBalance).text.isNotEmpty() }
        assertEquals("0.5", detail().findViewById<TextView>(R.id.tvMainBalance).text.toString())
        assertEquals("0.1", detail().findViewById<TextView>(R.id.tvTradingBalance).text.toString())
        assertEquals(1f, detail().findViewById<View>(R.id.btnWithdraw).alpha)
        assertEquals(1f, detail().findViewById<View>(R.id.btnDeposit).alpha)
        detail().findViewById<View>(R.id.layoutTrading).performClick()
        waitUntil { ShadowDialog.getLatestDialog() is ExchangePairsDialog && ShadowDialog.getLatestDialog().isShowing }
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).containsAll(listOf("ETH/BTC", "BTC/USDT")))
        ShadowDialog.getLatestDialog().dismiss()
        detail().findViewById<View>(R.id.btnWithdraw).performClick()
        waitUntil { Navigation.getCurrentFragment() is WithdrawFragment }
        Navigation.goBack()
        waitUntil { Navigation.getCurrentFragment() is CurrencyDetailFragment }
        Navigation.goBack()
        waitUntil { Navigation.getCurrentFragment() is AccountFragment }

        // DOGE: withdrawals are off at the exchange, so withdraw opens the offline screen.
        openCurrency("DOGE")
        waitUntil(30) { detail().findViewById<TextView>(R.id.tvMainBalance).text.isNotEmpty() }
        detail().findViewById<View>(R.id.btnWithdraw).performClick()
        waitUntil { Navigation.getCurrentFragment() is OfflineWithdrawFragment }
        assertTrue(texts(detail()).contains("5000 DOGE available"))
        Navigation.goBack()
        waitUntil { Navigation.getCurrentFragment() is CurrencyDetailFragment }
        Navigation.goBack()
        waitUntil { Navigation.getCurrentFragment() is AccountFragment }

        // Mistake: a currency on the build's blocked-withdraw list (empty in this build, as a flavour would fill it) opens the disabled-withdraw screen, not the form.
        blockedWithdrawCurrencies.add("xrp")
        openCurrency("XRP")
        waitUntil(30) { detail().findViewById<TextView>(R.id.tvMainBalance).text.isNotEmpty() }
        detail().findViewById<View>(R.id.btnWithdraw).performClick()
        waitUntil { Navigation.getCurrentFragment() is DisabledWithdrawFragment }
        assertTrue(texts(detail()).contains("Withdrawals of XRP are temporarily disabled. Contact support@example.com for help."))
        blockedWithdrawCurrencies.remove("xrp")
    }
}
