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
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.margin.transfer.TransferMarginFragment
import mob.exchange.tech.conn.ui.fragments.trades.TradesFragment
import mob.exchange.tech.conn.ui.fragments.trades.margin.MarginExchangeFragment
import mob.exchange.tech.conn.ui.fragments.trades.margin.position.MarginPositionFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Trades tab → its exchange page [page] (1 margin, 2 futures), once that screen is resumed. */
inline fun <reified T : Fragment> AppTest.openTradesPage(page: Int): T {
    view<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId = R.id.trades_menu_item
    waitUntil { Navigation.getCurrentFragment() is TradesFragment }
    val trades = Navigation.getCurrentFragment() as TradesFragment
    trades.requireView().findViewById<ViewPager>(R.id.vpExchange).currentItem = page
    waitUntil { trades.childFragmentManager.fragments.any { it is T && it.isResumed } }
    return trades.childFragmentManager.fragments.first { it is T } as T
}

@Config(qualifiers = "w411dp-h891dp")
class MarginTradingJobTest : AppTest() {

    private fun spotUsdt() = RXCache.spotBalances["USDT"]?.available?.toDouble() ?: 0.0

    @Test
    fun `margin added from the trading account buys a position that closes back, an order beyond the margin is refused`() {
        logIn()
        val margin = openTradesPage<MarginExchangeFragment>(1)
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
