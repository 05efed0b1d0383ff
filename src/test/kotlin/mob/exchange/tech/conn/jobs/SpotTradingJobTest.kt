/*
 * Runs spot trading end to end against the test server. It logs in, opens the trades tab and digs
 * through the nested child fragments to the exchange form, then waits for the starting balances.
 * It checks the amount set by the 25% button, then places a market buy and three limit sells. Two
 * local helpers do the order work: orderType picks the order type in its dialog, and place fills
 * the form and reads the snackbar's answer. After each order the test follows the cached balances
 * in RXCache. Last, it opens the active orders, checks the one resting sell, cancels it through
 * the confirm dialog and waits for its BTC to come back.
 */
package mob.exchange.tech.conn.jobs

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.reports.ReportsFragment
import mob.exchange.tech.conn.ui.fragments.reports.tabs.order.active.ActiveOrdersFragment
import mob.exchange.tech.conn.ui.fragments.trades.TradesFragment
import mob.exchange.tech.conn.ui.fragments.trades.buy_sell.exchange.ExchangeBuySellFragment
import mob.exchange.tech.conn.ui.fragments.trades.exchange.ExchangeFragment
import mob.exchange.tech.conn.ui.fragments.trades.exchange.main.ExchangeMainFragment
import mob.exchange.tech.conn.ui.views.ExchangeEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.math.BigDecimal

/** On a phone-sized screen, as the login job. */
@Config(qualifiers = "w411dp-h891dp")
class SpotTradingJobTest : AppTest() {

    @Test
    fun `a market buy fills and moves the balances, a limit sell stays active until canceled, too much or too little is rejected`() {
        // logIn is AppTest's helper; trading needs a logged-in account.
        logIn()
        tap(view(R.id.trades_menu_item)!!)
        waitUntil { Navigation.getCurrentFragment() is TradesFragment }
        // The chain is TradesFragment, then ExchangeFragment, then ExchangeMainFragment, then
        // ExchangeBuySellFragment, each found in its parent's childFragmentManager.
        val exchange = (Navigation.getCurrentFragment() as TradesFragment).childFragmentManager.fragments.first { it is ExchangeFragment }
        waitUntil { exchange.childFragmentManager.fragments.any { it is ExchangeMainFragment && it.isResumed } }
        val mainFragment = exchange.childFragmentManager.fragments.first { it is ExchangeMainFragment }
        val main = mainFragment.requireView()
        val buySell = mainFragment.childFragmentManager.fragments.first { it is ExchangeBuySellFragment }.requireView()
        // Gives null while the cache has no balance for the currency. == on BigDecimal is equals,
        // which also compares scale, so 0.1 and 0.10 differ; the waits below need the cached
        // strings in exactly that form.
        fun available(currency: String) = RXCache.getTradingBalance(currency)?.available?.toBigDecimal()
        // The seed's spot balances: 0.1 BTC, 5000 USDT.
        waitUntil(30) { available("BTC") == BigDecimal("0.1") && texts(buySell).contains("Avail. 5000 USDT") }
        // Opens the order type dialog, taps the wanted option and dismisses the dialog directly,
        // so the next step does not depend on the option tap closing it.
        fun orderType(id: Int) {
            tap(main.findViewById(R.id.btn_select_order_type_exchange))
            waitUntil { mainFragment.childFragmentManager.findFragmentByTag("OrderTypeSettingsDialog")?.isResumed == true }
            val dialog = mainFragment.childFragmentManager.findFragmentByTag("OrderTypeSettingsDialog") as DialogFragment
            tap(dialog.requireView().findViewById(id))
            dialog.dismiss()
        }
        /** Places an order from the form; gives the snackbar's answer. */
        fun place(amount: String, price: String? = null): String {
            // Price is set only when given, so a market order keeps the price the app filled in.
            price?.let { buySell.findViewById<ExchangeEditText>(R.id.etPrice).value = it }
            buySell.findViewById<ExchangeEditText>(R.id.etAmount).value = amount
            tap(buySell.findViewById(R.id.btnBuySell))
            // Any text containing " placed: " or " rejected: " counts as the snackbar's answer.
            waitUntil { texts().any { it.contains(" placed: ") || it.contains(" rejected: ") } }
            val answer = texts().first { it.contains(" placed: ") || it.contains(" rejected: ") }
            // Waiting for the snackbar to go keeps the next call from reading this answer again.
            waitUntil { texts().none { it == answer } } // the snackbar goes after 3 s
            return answer
        }

        val price = buySell.findViewById<ExchangeEditText>(R.id.etPrice)
        // A quarter of the 5000 USDT at 30000 buys 0.04166 BTC, to the pair's five decimals.
        price.value = "30000"
        // 25% of 5000 USDT is 1250, and 1250 / 30000 = 0.041666…; kept to five decimals this is
        // 0.04166, cut rather than rounded up.
        tap(buySell.findViewById(R.id.btnPercent25))
        // compareTo ignores scale, so "0.041660" would match too.
        waitUntil { buySell.findViewById<ExchangeEditText>(R.id.etAmount).value.toBigDecimalOrNull()?.compareTo(BigDecimal("0.04166")) == 0 }

        // In market mode the app fills the price itself; the next wait compares it with the
        // ticker's ask.
        orderType(R.id.btn_market)
        // A market buy is priced at the ask, the side it fills against.
        waitUntil { price.value.toBigDecimalOrNull()?.compareTo(RXCache.getTicker("BTCUSDT")?.ask?.toBigDecimal()) == 0 }
        // The answer must match exactly, double space included. The BTC balance goes from 0.1 to
        // 0.11; 0.01 × 30000 = 300 plus a 0.75 fee leaves about 4699.25 USDT, under the 4710
        // bound.
        assertEquals("Buy market order placed:  0.01", place("0.01"))
        // About 0.01 x 30000 plus the 0.25% taker fee leaves the quote balance.
        waitUntil { available("BTC") == BigDecimal("0.11") && available("USDT")!! < BigDecimal("4710") }

        // The side switches to sell before the order type changes, and the limit price is given
        // with each place call.
        tap(main.findViewById(R.id.tab_sell_exchange))
        orderType(R.id.btn_limit)
        // Mistakes: more than the balance, and less than the pair's minimum (0.00001 BTC; the field keeps 5 decimals).
        assertEquals("Sell limit order rejected: Insufficient funds", place("1", "40000"))
        // 0.000001 is below the pair's 0.00001 minimum, so the server answers "Amount is not
        // valid".
        assertEquals("Sell limit order rejected: Amount is not valid", place("0.000001", "40000"))
        // 0.05 at 40000 sits above the market, so it rests rather than filling.
        assertEquals("Sell limit order placed:  0.05", place("0.05", "40000"))
        // Above the market, the sell rests with its amount reserved; the exchange screen offers the active orders.
        waitUntil { available("BTC") == BigDecimal("0.06") && main.findViewById<View>(R.id.btn_active_orders_exchange).visibility == View.VISIBLE }
        tap(main.findViewById(R.id.btn_active_orders_exchange))
        // The active orders button leads to the reports screen, where the list lives in a child
        // fragment.
        waitUntil { Navigation.getCurrentFragment() is ReportsFragment }
        val reports = Navigation.getCurrentFragment() as ReportsFragment
        waitUntil { reports.childFragmentManager.fragments.any { it is ActiveOrdersFragment && it.isResumed } }
        val active = reports.childFragmentManager.fragments.first { it is ActiveOrdersFragment }.requireView()
        // Exactly one row: the resting sell is the only open order.
        waitUntil { recyclerRows(active) == 1 }
        val row = active.findViewById<RecyclerView>(R.id.rvOrders).getChildAt(0)
        // The texts of the row must include the pair, price, amount and the status "new".
        assertTrue(texts(row).containsAll(listOf("BTC/USDT", "40000", "0.05", "new")))

        tap(row.findViewById(R.id.btnCancel))
        // Cancelling asks for confirmation in a dialog, found through Robolectric's latest dialog.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        tap((ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE))
        waitUntil { texts().contains("BTC/USDT: Order cancelled") }
        // Cancelling frees the reserve, 0.06 + 0.05 = 0.11 BTC, and the list becomes empty.
        waitUntil { available("BTC") == BigDecimal("0.11") && recyclerRows(active) == 0 }
    }
}
