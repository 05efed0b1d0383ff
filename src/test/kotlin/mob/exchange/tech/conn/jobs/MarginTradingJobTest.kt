package mob.exchange.tech.conn.jobs

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.margin.transfer.TransferMarginFragment
import mob.exchange.tech.conn.ui.fragments.trades.TradesFragment
import mob.exchange.tech.conn.ui.fragments.trades.margin.MarginExchangeFragment
import mob.exchange.tech.conn.ui.fragments.trades.margin.position.MarginPositionFragment
import mob.exchange.tech.conn.utils.extensions.dip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Trades tab → its exchange page [page] (1 margin, 2 futures), once that screen is resumed. */
inline fun <reified T : Fragment> AppTest.openTradesPage(page: Int): T {
    tap(view(R.id.trades_menu_item)!!)
    waitUntil { Navigation.getCurrentFragment() is TradesFragment }
    val trades = Navigation.getCurrentFragment() as TradesFragment
    // Setting the pager's page directly. The wait below makes sure the page's fragment is resumed
    // before its view is used.
    trades.requireView().findViewById<ViewPager>(R.id.vpExchange).currentItem = page
    waitUntil { trades.childFragmentManager.fragments.any { it is T && it.isResumed } }
    // Takes the first fragment of type T, so the pager is expected to hold only one of that type.
    return trades.childFragmentManager.fragments.first { it is T } as T
}

/** The screen's add margin → the transfer screen offers [offered]; 100 move in once [moved] holds; its back arrow leaves it. */
fun AppTest.addMargin(screen: View, offered: String, moved: () -> Boolean) {
    tap(screen.findViewById(R.id.btnAddMargin))
    waitUntil { Navigation.getCurrentFragment() is TransferMarginFragment }
    val transfer = Navigation.getCurrentFragment() as Fragment
    // The transfer screen's visible tab is its resumed child, and the fields live in that tab's
    // view.
    val tab = transfer.childFragmentManager.fragments.first { it.isResumed }.requireView()
    // The amount field is filled with the offer first. Typing before that could be replaced when
    // the offer arrives.
    waitUntil { tab.findViewById<EditText>(R.id.etAmount).text.toString() == offered }
    tab.findViewById<EditText>(R.id.etAmount).setText("100")
    tap(tab.findViewById(R.id.btnTransfer))
    waitUntil(done = moved)
    tap(transfer.requireView().findViewById(R.id.btnBack))
}

/** At a limit price of 31000, the form's 25 % button asks for a quarter of the 1000 USDT buying power (less fees). */
fun AppTest.tapQuarter(form: View) {
    form.findViewById<EditText>(R.id.etPrice).setText("31000")
    tap(form.findViewById(R.id.btnPercent25))
    // Amount × 31000 is the order's USDT value. A quarter of 1000 is 250, and fees lower it, so
    // 200..250 passes: 0.0079 × 31000 = 244.9.
    waitUntil { form.findViewById<EditText>(R.id.etAmount).text.toString().toDouble() * 31000 in 200.0..250.0 }
}

@Config(qualifiers = "w411dp-h891dp")
class MarginTradingJobTest : AppTest() {

    /**
     * A missing USDT balance counts as 0, so the waits below keep polling instead of failing on
     * null.
     */
    private fun spotUsdt() = RXCache.spotBalances["USDT"]?.available?.toDouble() ?: 0.0

    @Test
    fun `margin added from the trading account buys a position that closes back, an order beyond the margin is refused`() {
        logIn()
        val margin = openTradesPage<MarginExchangeFragment>(1)
        // The screen's view is made again when the user comes back to it.
        fun screen() = margin.requireView()

        // No margin yet: add margin opens the transfer from the trading account; 100 USDT moves in.
        waitUntil { spotUsdt() == 5000.0 }
        // 5000 seeded minus the 100 moved in leaves 4900.
        addMargin(screen(), "5000") { spotUsdt() == 4900.0 }
        waitUntil { screen().findViewById<TextView>(R.id.tvMarginValue).text.toString() == "100 USDT" }

        // A limit order, picked on the order-type sheet.
        tap(screen().findViewById(R.id.btnOrderType))
        // The sheet is a child dialog found by tag. Waiting until it is resumed ensures its view
        // exists.
        waitUntil { margin.childFragmentManager.findFragmentByTag("OrderTypeSettingsDialog")?.isResumed == true }
        val sheet = margin.childFragmentManager.findFragmentByTag("OrderTypeSettingsDialog") as DialogFragment
        tap(sheet.requireView().findViewById(R.id.btn_limit))
        sheet.dismiss()
        val buy = margin.childFragmentManager.findFragmentById(R.id.fragmentBuy)!!.requireView()
        // Only checks the 25 % button; order() below sets price and amount itself.
        tapQuarter(buy)
        fun order(amount: String) {
            buy.findViewById<EditText>(R.id.etPrice).setText("31000")
            buy.findViewById<EditText>(R.id.etAmount).setText(amount)
            tap(buy.findViewById(R.id.btnBuySell))
        }
        // Mistake: 1 BTC needs far more than 100 USDT of margin at ×10; the order is refused.
        order("1")
        // 1 BTC at 31000 is 31000 USDT, which needs 3100 USDT of margin at ×10, far above 100.
        waitUntil { texts().any { it.contains("rejected: Insufficient funds") } }

        // 0.01 BTC at 31000 is 310 USDT, which needs 31 USDT of margin at ×10, within the 100.
        order("0.01")
        waitUntil { margin.childFragmentManager.findFragmentById(R.id.marginPositionContainer)?.view
            ?.findViewById<TextView>(R.id.tvShortLong)?.text?.toString() == "0.01 BTC" }
        val position = margin.childFragmentManager.findFragmentById(R.id.marginPositionContainer) as MarginPositionFragment
        // Expand opens the panel of the position's figures; a tap on it opens the position's details.
        val panel = position.requireView().findViewById<ViewGroup>(R.id.positionRoot)
        tap(position.requireView().findViewById(R.id.btnExpand))
        // dip() turns the expanded panel's 84 dp into pixels for this screen's density.
        waitUntil { panel.height == 84.dip() }
        assertTrue(texts(panel).size == 4 && texts(panel).all { it.isNotBlank() })
        tap(panel)
        waitUntil { position.childFragmentManager.findFragmentByTag("PositionDetailsDialog")?.isResumed == true }
        val details = position.childFragmentManager.findFragmentByTag("PositionDetailsDialog") as DialogFragment
        assertEquals("0.01 BTC", details.requireView().findViewById<TextView>(R.id.tvPositionSizeAmount).text.toString())
        details.dismiss()
        tap(position.requireView().findViewById(R.id.btnClose))
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnPlaceOrder))
        // Closing settles: the account's margin (less fees, plus the move's profit or loss) goes back to the trading account.
        waitUntil { screen().findViewById<TextView>(R.id.tvMarginValue).text.toString() == "0" && spotUsdt() > 4990.0 }
        // Together with the wait above, the 100 USDT came back within 10 either way: fees and the
        // price move keep it between 4990 and 5010.
        assertTrue(spotUsdt() < 5000.0 + 10)
    }
}
