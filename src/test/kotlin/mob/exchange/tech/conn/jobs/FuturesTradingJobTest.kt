package mob.exchange.tech.conn.jobs

import android.view.View
import android.widget.EditText
import android.widget.TextView
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.ui.fragments.trades.futures.FuturesExchangeFragment
import mob.exchange.tech.conn.ui.fragments.trades.futures.leverage.LeverageDialog
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@Config(qualifiers = "w411dp-h891dp")
class FuturesTradingJobTest : AppTest() {

    /**
     * 0.0 until the derivatives account has a USDT entry.
     */
    private fun derivativesUsdt() = RXCache.derivativesBalances["USDT"]?.available?.toDouble() ?: 0.0

    @Test
    fun `a lower futures leverage makes the same margin buy less, a filled order opens a position that closes and settles, a leverage past the maximum is held to it`() {
        logIn()
        val futures = openTradesPage<FuturesExchangeFragment>(2)
        fun screen() = futures.requireView()

        // Margin for BTCUSDT_PERP comes from the derivatives account (1000 USDT): 100 USDT move in.
        waitUntil { derivativesUsdt() == 1000.0 && screen().findViewById<View>(R.id.btnAddMargin).visibility == View.VISIBLE }
        // Done once 100 USDT have left the derivatives account: 1000 → 900.
        addMargin(screen(), "1000") { derivativesUsdt() == 900.0 }
        // The margin dialog must be gone and the futures screen back in front before its forms are
        // used.
        waitUntil { futures.isResumed }

        fun buy() = futures.childFragmentManager.findFragmentById(R.id.fragmentBuy)!!.requireView()
        fun order(amount: String) {
            val buy = buy()
            // A fixed price makes order costs predictable: 0.05 × 31000 = 1550, 0.02 × 31000 =
            // 620.
            buy.findViewById<EditText>(R.id.etPrice).setText("31000")
            buy.findViewById<EditText>(R.id.etAmount).setText(amount)
            tap(buy.findViewById(R.id.btnBuySell))
        }
        // The margin comes in at the symbol's top leverage, ×50: 100 USDT buy 5000 USDT.
        waitUntil { screen().findViewById<TextView>(R.id.btnSelectLeverage).text.toString() == "x50" &&
            buy().findViewById<TextView>(R.id.tvBalance).text.startsWith("5000") }

        tap(screen().findViewById(R.id.btnSelectLeverage))
        waitUntil { futures.childFragmentManager.fragments.any { it is LeverageDialog && it.isResumed } }
        val dialog = futures.childFragmentManager.fragments.first { it is LeverageDialog } as LeverageDialog
        val field = dialog.requireView().findViewById<EditText>(R.id.leverageEditText)
        // Mistake: a leverage past the symbol's maximum (×50) is held to it; none at all can't be applied.
        field.setText("75")
        // 75 is rewritten in the field to the maximum, 50.
        waitUntil { field.text.toString() == "50" }
        field.setText("")
        // An empty field disables Apply rather than applying ×0.
        waitUntil { !dialog.requireView().findViewById<View>(R.id.btnApply).isEnabled }
        field.setText("10")
        waitUntil { dialog.requireView().findViewById<View>(R.id.btnApply).isEnabled }
        // The seed's limit for BTCUSDT_PERP: 2 000 000 / 10^1 at ×10.
        waitUntil { dialog.requireView().findViewById<TextView>(R.id.maximumText).text.toString() == "200 000 USDT" }
        tap(dialog.requireView().findViewById(R.id.btnApply))
        // At ×10 the same margin buys a fifth: 0.05 BTC (about 1500 USDT) now needs more margin than there is.
        waitUntil { screen().findViewById<TextView>(R.id.btnSelectLeverage).text.toString() == "x10" &&
            buy().findViewById<TextView>(R.id.tvBalance).text.startsWith("1000") }
        tapQuarter(buy())
        order("0.05")
        // 1550 is over the 1000 buying power, so the order is refused with an insufficient-funds
        // message.
        waitUntil { texts().any { it.contains("rejected: Insufficient funds") } }
        // 620 fits in 1000, so this order fills and opens a position.
        order("0.02")
        fun position() = futures.childFragmentManager.findFragmentById(R.id.marginPositionContainer)?.view
        waitUntil { position()?.findViewById<TextView>(R.id.tvShortLong)?.text?.toString() == "0.02 BTC" }

        // Closing settles: the margin, less fees and plus the move's profit or loss, goes back to the derivatives account.
        tap(position()!!.findViewById(R.id.btnClose))
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The close asks for confirmation in a dialog before the order goes out.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnPlaceOrder))
        // Above 950 only once the margin is back from the position; the gap to 1000 leaves room
        // for fees and the move's result.
        waitUntil { derivativesUsdt() > 950.0 }
        // The position line is gone once it is closed.
        assertFalse(texts().contains("0.02 BTC"))
    }
}
