package mob.exchange.tech.conn.jobs

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.account.AccountFragment
import mob.exchange.tech.conn.ui.fragments.currency.detail.CurrencyDetailFragment
import mob.exchange.tech.conn.ui.views.CustomSearchView
import mob.exchange.tech.conn.domain.common.blockedWithdrawCurrencies
import mob.exchange.tech.conn.ui.fragments.account.BalanceRecyclerAdapter
import mob.exchange.tech.conn.ui.fragments.currency.detail.exchange_dialog.ExchangePairsDialog
import mob.exchange.tech.conn.ui.fragments.withdraw.DisabledWithdrawFragment
import mob.exchange.tech.conn.ui.fragments.withdraw.OfflineWithdrawFragment
import mob.exchange.tech.conn.ui.fragments.withdraw.WithdrawFragment
import mob.exchange.tech.conn.ui.fragments.transfer.TransferFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.Config

/** Logs a new user with the seed balances in (AppTest.logIn) and opens the account tab. */
fun AppTest.logInToAccount() {
    // logIn seeds the balances the account tests assert on.
    logIn()
    tap(view(R.id.account_menu_item)!!)
    // Taps alone do not switch screens at once; later steps need the account fragment on top.
    waitUntil { Navigation.getCurrentFragment() is AccountFragment }
}

/** Rows of the account's balance list as the adapter binds them: currency name → main (wallet) balance text. */
fun AppTest.balanceRows(): Map<String, String> {
    val rv = view<RecyclerView>(R.id.balances)!!
    val adapter = rv.adapter as BalanceRecyclerAdapter
    // Builds and binds a fresh holder for every position rather than reading attached children, so
    // rows off screen are counted too. Every row is built as view type 0.
    return (0 until adapter.itemCount).associate { i ->
        val row = adapter.createViewHolder(rv, 0).also { adapter.bindViewHolder(it, i) }.itemView
        row.findViewById<TextView>(R.id.balance_currency).text.toString() to row.findViewById<TextView>(R.id.balance_avialable).text.toString()
    }
}

/** Scrolls [rv] to the row that shows [text] and taps it as a user does. */
fun AppTest.tapRow(rv: RecyclerView, text: String) {
    @Suppress("UNCHECKED_CAST") val adapter = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    // Binds each position with its own view type and takes the first whose texts include [text].
    // If no row shows it, first throws.
    val i = (0 until adapter.itemCount).first { i -> text in texts(adapter.createViewHolder(rv, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView) }
    rv.scrollToPosition(i)
    // Only an attached holder has a view to tap, so wait for the scroll to lay the row out.
    waitUntil { rv.findViewHolderForAdapterPosition(i) != null }
    tap(rv.findViewHolderForAdapterPosition(i)!!.itemView)
}

/** Opens [currency]'s detail screen by tapping its balance row. */
fun AppTest.openCurrency(currency: String) {
    tapRow(view(R.id.balances)!!, currency)
    waitUntil { (Navigation.getCurrentFragment() as? CurrencyDetailFragment)?.isResumed == true }
}

/**
 * A fixed phone-sized screen keeps layouts and attached list rows the same from run to run.
 */
@Config(qualifiers = "w411dp-h891dp")
class AccountJobTest : AppTest() {

    private fun detail() = Navigation.getCurrentFragment()!!.requireView()

    @Test
    fun `account shows the total and balance rows, search narrows, currency detail enables actions, a blocked or offline withdraw says so`() {
        logInToAccount()
        // The total is "-.------" until prices and balances are in, and the list holds the five
        // seeded currencies.
        waitUntil(30) { balanceRows().size == 5 && detail().findViewById<TextView>(R.id.text_view_balance).text.toString() != "-.------" }
        assertEquals("BTC", detail().findViewById<TextView>(R.id.tvEstBalanceCurrency).text.toString())
        // Above the 0.5 BTC held in BTC itself, so the other balances are converted into the
        // total.
        assertTrue(detail().findViewById<TextView>(R.id.text_view_balance).text.toString().toDouble() > 1.0)
        // Map equality ignores row order but needs exactly these five rows and texts.
        assertEquals(mapOf("USDT" to "10000", "DOGE" to "5000", "XRP" to "1000", "ETH" to "5", "BTC" to "0.5"), balanceRows())

        // Hiding empty balances is on at first: LTC, held nowhere, shows once it is turned off.
        tap(view<CheckBox>(R.id.button_show_hide)!!)
        // LTC appears with "0" and the list grows past the five non-empty rows.
        waitUntil { balanceRows()["LTC"] == "0" && balanceRows().size > 5 }
        // With nothing in the wallet, LTC's withdraw shows disabled and a tap stays put.
        openCurrency("LTC")
        waitUntil(30) { detail().findViewById<TextView>(R.id.tvMainBalance).text.isNotEmpty() }
        // 0.3 is the dimmed, disabled look; 1 is enabled.
        assertEquals(0.3f, detail().findViewById<View>(R.id.btnWithdraw).alpha)
        tap(detail().findViewById(R.id.btnWithdraw))
        // A condition that is already true gives the tap one pass to take effect before navigation
        // is checked.
        waitUntil { true }
        assertTrue(Navigation.getCurrentFragment() is CurrencyDetailFragment)
        tap(detail().findViewById(R.id.btnBack))
        // The account screen comes back with hiding on again.
        waitUntil { Navigation.getCurrentFragment() is AccountFragment }
        // Back on the account screen, only the five non-empty rows show again.
        waitUntil { balanceRows().size == 5 }
        view<CustomSearchView>(R.id.search_view)!!.text = "bitc"
        // "bitc" is no prefix of the ticker "BTC", so the search matches more than the ticker, yet
        // leaves only that row.
        waitUntil { balanceRows().keys == setOf("BTC") }
        view<CustomSearchView>(R.id.search_view)!!.text = ""
        // Clearing the search brings back the five rows, not every currency.
        waitUntil { balanceRows().size == 5 }

        // BTC: wallet and spot balances, every action enabled; the spot balance opens the BTC pairs.
        openCurrency("BTC")
        waitUntil(30) { detail().findViewById<TextView>(R.id.tvTradingBalance).text.isNotEmpty() }
        assertEquals("0.5", detail().findViewById<TextView>(R.id.tvMainBalance).text.toString())
        assertEquals("0.1", detail().findViewById<TextView>(R.id.tvTradingBalance).text.toString())
        assertEquals(1f, detail().findViewById<View>(R.id.btnWithdraw).alpha)
        assertEquals(1f, detail().findViewById<View>(R.id.btnDeposit).alpha)
        tap(detail().findViewById(R.id.layoutTrading))
        // The pairs dialog is a plain Dialog, so it is found through ShadowDialog rather than the
        // fragment manager.
        waitUntil { ShadowDialog.getLatestDialog() is ExchangePairsDialog && ShadowDialog.getLatestDialog().isShowing }
        // The list holds pairs with BTC on either side: as base and as quote.
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).containsAll(listOf("ETH/BTC", "BTC/USDT")))
        // Dismissed, so the following taps reach the detail screen and not the dialog.
        ShadowDialog.getLatestDialog().dismiss()
        tap(detail().findViewById(R.id.btnWithdraw))
        waitUntil { Navigation.getCurrentFragment() is WithdrawFragment }
        // detail() reads whatever fragment is on top, here the withdraw form, so this is that
        // screen's back button.
        tap(detail().findViewById(R.id.back_button))
        waitUntil { Navigation.getCurrentFragment() is CurrencyDetailFragment }
        tap(detail().findViewById(R.id.btnTransfer))
        waitUntil { Navigation.getCurrentFragment() is TransferFragment }
        // The transfer screen is left through Navigation directly instead of a back button.
        Navigation.goBack()
        waitUntil { Navigation.getCurrentFragment() is CurrencyDetailFragment }
        Navigation.goBack()
        waitUntil { Navigation.getCurrentFragment() is AccountFragment }

        // DOGE: withdrawals are off at the exchange, so withdraw opens the offline screen.
        openCurrency("DOGE")
        waitUntil(30) { detail().findViewById<TextView>(R.id.tvMainBalance).text.isNotEmpty() }
        tap(detail().findViewById(R.id.btnWithdraw))
        waitUntil { Navigation.getCurrentFragment() is OfflineWithdrawFragment }
        assertTrue(texts(detail()).contains("5000 DOGE available"))
        tap(detail().findViewById(R.id.btn_back))
        waitUntil { Navigation.getCurrentFragment() is CurrencyDetailFragment }
        Navigation.goBack()
        waitUntil { Navigation.getCurrentFragment() is AccountFragment }

        // Mistake: a currency on the build's blocked-withdraw list (empty in this build, as a flavour would fill it) opens the disabled-withdraw screen, not the form.
        blockedWithdrawCurrencies.add("xrp")
        openCurrency("XRP")
        waitUntil(30) { detail().findViewById<TextView>(R.id.tvMainBalance).text.isNotEmpty() }
        tap(detail().findViewById(R.id.btnWithdraw))
        waitUntil { Navigation.getCurrentFragment() is DisabledWithdrawFragment }
        // The message names the currency in upper case.
        assertTrue(texts(detail()).contains("Withdrawals of XRP are temporarily disabled. Contact support@example.com for help."))
        blockedWithdrawCurrencies.remove("xrp")
    }
}
