/*
 * Shows a confirmation for closing a margin position. show fills the message, button label and
 * size from a MarginPositionFull and remembers it, and updateValues later fills in the exit price
 * and realized PnL. The confirm button passes the remembered position to onPlaceOrderClick.
 * Confirm and cancel each send an analytics event and dismiss the dialog.
 */
package mob.exchange.tech.conn.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.TextView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.margin.MarginPositionFull
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.Formatter

class ClosePositionDialog(
    context: Context
): Dialog(context) {

    /**
     * Dropping the title must happen before setContentView, since window features can't be
     * requested once content is set.
     */
    init {
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_close_position)

        findViewById<TextView>(R.id.btnPlaceOrder).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeMarginCloseClosePosition)
            dismiss()
            // Does nothing if show was never called, because marginPosition is only set there.
            marginPosition?.let { onPlaceOrderClick?.invoke(it) }
        }
        findViewById<TextView>(R.id.btnCancel).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeMarginCloseCancel)
            dismiss()
        }
    }

    /**
     * Given a JVM name of its own so it doesn't clash with the setter Kotlin generates for
     * onPlaceOrderClick.
     */
    @JvmName("setOnPlaceOrderClickFn") fun setOnPlaceOrderClick(value: ((MarginPositionFull) -> Unit)?) { onPlaceOrderClick = value }
    var onPlaceOrderClick: ((MarginPositionFull) -> Unit)? = null
    private var marginPosition: MarginPositionFull? = null

    /**
     * Drops the callback so the dialog no longer holds the caller's lambda.
     */
    fun onCleared() {
        onPlaceOrderClick = null
    }

    fun show(position: MarginPositionFull) {
        marginPosition = position

        // A perpetual quote currency is shown in the form returned by Formatter.addPerpetualString
        // rather than as the raw code.
        var currencyQuote = position.quoteCurrency
        if (Formatter.isPerp(currencyQuote)) {
            currencyQuote = Formatter.addPerpetualString(currencyQuote, context)
        }

        // Only SHORT and LONG set the texts; any other type keeps whatever message and label the
        // views already had.
        when (position.positionType) {
            MarginPositionFull.PositionType.SHORT -> {
                findViewById<TextView>(R.id.tvText).text =
                    context.getString(R.string.close_short_position_text, position.baseCurrency, currencyQuote)
                findViewById<TextView>(R.id.btnPlaceOrder).text =
                    context.getString(R.string.place_buy_market_order)
            }
            MarginPositionFull.PositionType.LONG -> {
                findViewById<TextView>(R.id.tvText).text =
                    context.getString(R.string.close_long_position_text, position.baseCurrency, currencyQuote)
                findViewById<TextView>(R.id.btnPlaceOrder).text =
                    context.getString(R.string.place_sell_market_order)
            }
            else -> {}
        }

        findViewById<TextView>(R.id.tvPositionSizeAmount).text =
            position.quantity.toString() + " " + position.baseCurrency

        super.show()
    }

    /**
     * A null price or PnL is shown as 0.0, followed by the quote currency passed through
     * Formatter.removePerp; for example, a null closePnl renders as "0.0 " plus that currency
     * text.
     */
    fun updateValues(position: MarginPositionFull, closePrice: String?, closePnl: String?) {
        findViewById<TextView>(R.id.tvExitPriceAmount).text =
            "${closePrice ?: 0.0} ${Formatter.removePerp(position.quoteCurrency)}"
        findViewById<TextView>(R.id.tvRealizedPnlAmount).text =
            "${closePnl ?: 0.0} ${Formatter.removePerp(position.quoteCurrency)}"
    }
}
