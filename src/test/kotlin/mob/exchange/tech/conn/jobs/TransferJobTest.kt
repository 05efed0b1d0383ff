/*
 * Moves funds between the main, spot and derivatives accounts through the transfer screens, and
 * after each move checks the cached balances in RXCache. Local helpers do the repeated work.
 * onAccount brings the account tab back to its root screen. transferOf opens the currency picker,
 * from the account screen or the transfer screen, and picks a currency by search. send types an
 * amount and taps send after a pause. The test sends too much USDT and then 2500 to derivatives,
 * swaps sides, and moves 0.5 BTC from main to spot. From the BTC detail's withdraw dialog it then
 * moves 0.2 BTC back from spot to main.
 */
package mob.exchange.tech.conn.jobs

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.account.AccountFragment
import mob.exchange.tech.conn.ui.fragments.currency.detail.CurrencyDetailFragment
import mob.exchange.tech.conn.ui.fragments.transfer.AccountSelectDialog
import mob.exchange.tech.conn.ui.fragments.transfer.TransferFragment
import mob.exchange.tech.conn.ui.views.CustomSearchView
import mob.exchange.tech.conn.ui.views.FocusedSearchView
import mob.exchange.tech.conn.ui.fragments.transfer.select_currency.SelectCurrencyTransferFragment
import android.os.Looper
import mob.exchange.tech.conn.navigation.flow.FlowTag
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = "w411dp-h891dp")
class TransferJobTest : AppTest() {

    /**
     * Null while no fragment is on top; on() below assumes it is not.
     */
    private fun current() = Navigation.getCurrentFragment()
    /** A view of the screen on top (earlier screens of the flow keep theirs). */
    private fun <T : View> on(id: Int): T = current()!!.requireView().findViewById(id)

    @Test
    fun `transfers between main, trading and derivatives move both balances, too much is refused`() {
        // Every step needs a logged-in account with balances.
        logIn()
        fun onAccount() {
            // The tab is tapped only when another flow is active, then the wait checks that the
            // account flow is on top.
            if (Navigation.getActiveFlow() != FlowTag.ACCOUNT) tap(view(R.id.account_menu_item)!!)
            waitUntil { Navigation.getActiveFlow() == FlowTag.ACCOUNT && current() != null }
            // Up to three back presses return from screens deeper in the account flow. Each waits
            // until the top fragment is a different instance, since !== compares identity.
            repeat(3) { if (current() !is AccountFragment) current().let { f -> activity.onBackPressed(); waitUntil { current() !== f } } }
            // BTC must be cached in both the main and spot balances, which the later assertions
            // read.
            waitUntil { current() is AccountFragment && RXCache.balances["BTC"] != null && RXCache.spotBalances["BTC"] != null }
        }
        /** Picks [currency] in the transfer currency list opened by [picker], as a user searching it does. */
        fun transferOf(currency: String, picker: Int = R.id.btnTransfer) {
            // Only a picker on the account screen needs the account tab first; the transfer
            // screen's picker is found through on(), on the screen on top.
            if (picker == R.id.btnTransfer) onAccount()
            tap(if (picker == R.id.btnTransfer) view<View>(picker)!! else on<View>(picker))
            waitUntil { current() is SelectCurrencyTransferFragment && recyclerRows() > 0 }
            // Setting the text starts the search; rows are then matched by tag.
            view<FocusedSearchView>(R.id.csv_select_currency)!!.text = currency
            val list = view<RecyclerView>(R.id.search_recycler)!!
            // Rows are read again on each call, because the list rebinds while the search runs; a
            // row's tag holds its currency code.
            val row = { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.tag == currency } }
            waitUntil { row() != null }
            // USDT20 and USDTBSC are never offered for a transfer, whatever is searched.
            assertTrue((0 until list.childCount).none { list.getChildAt(it).tag in listOf("USDT20", "USDTBSC") })
            tap(row()!!)
            // The screen counts as ready once its source side is filled in.
            waitUntil { current() is TransferFragment && on<TextView>(R.id.from_side_tw).text.isNotEmpty() }
        }
        fun send(amount: String) {
            on<EditText>(R.id.transfer_amount_et).setText(amount)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // the button takes one tap in 1.5 s
            // The wait above lets the send button take this tap.
            tap(on(R.id.transfer_to_btn))
        }
        fun text(id: Int) = on<TextView>(id).text.toString()
        // Reads every text in the latest dialog's window, which after a send is the result dialog.
        fun dialogTexts() = texts(ShadowDialog.getLatestDialog().window!!.decorView)

        // USDT, main → derivatives, picked in the account dialog; more than main holds is refused and nothing moves.
        transferOf("USDT")
        // The screen opens with Main as source, Spot as destination and 10000 USDT available.
        assertEquals(listOf("Main", "Spot", "10000 USDT"), listOf(text(R.id.from_side_tw), text(R.id.to_side_tw), text(R.id.from_available)))
        tap(on(R.id.to_layout))
        // The account dialog is added to the transfer screen's parent manager; the lambda looks it
        // up again each call.
        val accounts = { (current() as TransferFragment).parentFragmentManager.fragments.filterIsInstance<AccountSelectDialog>().firstOrNull()?.view }
        waitUntil { accounts()?.findViewById<RecyclerView>(R.id.accountList)?.childCount == 2 }
        // Row 0 of the two listed is Derivatives, as the next wait checks.
        tap(accounts()!!.findViewById<RecyclerView>(R.id.accountList).getChildAt(0))
        waitUntil { text(R.id.to_side_tw) == "Derivatives" }
        // 10000.01 is one hundredth more than main holds.
        send("10000.01")
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.something_went_wrong) }
        // The refusal left main's USDT unchanged at 10000.
        assertEquals("10000", RXCache.balances["USDT"]!!.available)
        send("2500")
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(dialogTexts().containsAll(listOf("Transferred from Main to Derivatives", "2500 USDT")))
        // Main falls from 10000 to 7500. Derivatives reaching 3500 means it held 1000 before.
        assertEquals(listOf(7500.0, 3500.0), listOf(RXCache.balances["USDT"]!!.available!!.toDouble(), RXCache.derivativesBalances["USDT"]!!.available!!.toDouble()))
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_close))
        // The swap button turns the sides round.
        tap(on(R.id.revert_transfer_side_btn))
        // Both side labels change places.
        waitUntil { text(R.id.from_side_tw) == "Derivatives" && text(R.id.to_side_tw) == "Main" }

        // BTC, picked on the transfer screen, all of main → trading; back leaves the screen.
        transferOf("BTC", R.id.layout_transfer_currency)
        tap(on(R.id.revert_transfer_side_btn)) // the new screen keeps main as destination, so it starts trading → main
        waitUntil { text(R.id.from_side_tw) == "Main" && text(R.id.to_side_tw) == "Spot" }
        // All of main's BTC: the assertion below shows main at 0 afterwards.
        send("0.5")
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(dialogTexts().containsAll(listOf("Transferred from Main to Spot", "0.5 BTC")))
        // Main held 0.5 BTC and now holds 0; spot goes 0.1 + 0.5 = 0.6.
        assertEquals(listOf(0.0, 0.6), listOf(RXCache.balances["BTC"]!!.available!!.toDouble(), RXCache.spotBalances["BTC"]!!.available!!.toDouble()))
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_close))
        val screen = current()
        tap(on(R.id.back_button))
        // Waits for a different instance on top, so the back tap has taken effect.
        waitUntil { current() !== screen }

        // BTC detail: main is empty, so withdraw offers a transfer from trading to main first.
        onAccount()
        // The balances list is filtered to BTC, and its row is found by tag.
        view<CustomSearchView>(R.id.search_view)!!.text = "BTC"
        val balances = view<RecyclerView>(R.id.balances)!!
        waitUntil { (0 until balances.childCount).any { balances.getChildAt(it).tag == "BTC" } }
        tap((0 until balances.childCount).map { balances.getChildAt(it) }.first { it.tag == "BTC" })
        waitUntil { current() is CurrencyDetailFragment }
        // The tap sits inside the condition, so it is retried on each check until a dialog is
        // showing.
        waitUntil { tap(view(R.id.btnWithdraw)!!); ShadowDialog.getLatestDialog()?.isShowing == true }
        // The dialog must be laid out before the button inside it can take a tap.
        waitUntil { ShadowDialog.getLatestDialog().window!!.decorView.height > 0 }
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnTransferToMain))
        waitUntil { current() is TransferFragment && on<TextView>(R.id.from_side_tw).text.isNotEmpty() }
        // The sides come set from spot to main, with the full spot balance of 0.6 already in the
        // amount field.
        assertEquals(listOf("Spot", "Main", "0.6"), listOf(text(R.id.from_side_tw), text(R.id.to_side_tw), text(R.id.transfer_amount_et)))
        send("0.2")
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(dialogTexts().containsAll(listOf("Transferred from Spot to Main", "0.2 BTC")))
        // Main goes 0 + 0.2 = 0.2 and spot 0.6 − 0.2 = 0.4.
        assertEquals(listOf(0.2, 0.4), listOf(RXCache.balances["BTC"]!!.available!!.toDouble(), RXCache.spotBalances["BTC"]!!.available!!.toDouble()))
    }
}

