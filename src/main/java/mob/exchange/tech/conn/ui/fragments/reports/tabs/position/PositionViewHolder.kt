/*
 * Shows one margin position as a card row in a list and forwards its button taps to callbacks
 * supplied by the owner. bind stores the position in itemMarginPosition and then fills every text
 * field through the private setters, which all read that stored position. The click handlers set
 * up in init read the same field at tap time, so a recycled holder always reports the position it
 * was last bound to. The currency, separator and direction parts of the texts are coloured by
 * character offsets computed from the formatted strings.
 */
package mob.exchange.tech.conn.ui.fragments.reports.tabs.position

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.margin.MarginPositionFull
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.setTextWithColor

class PositionViewHolder(
    view: View,
    private val marginListener: (MarginPositionFull) -> Unit,
    private val closeListener: (MarginPositionFull) -> Unit,
    private val changeLeverageListener: (MarginPositionFull) -> Unit,
    btnMargin: TextView = view.findViewById(R.id.btnMargin),
    btnClose: TextView = view.findViewById(R.id.btnClose),
    private val btnChangeLeverage: TextView = view.findViewById(R.id.btnChangeLeverage),
    private val tvMarginPair: TextView = view.findViewById(R.id.tvMarginPair),
    private val tvPositionValue: TextView = view.findViewById(R.id.tvPositionValue),
    private val tvEntLiqPriceValue: TextView = view.findViewById(R.id.tvEntLiqPriceValue),
    private val tvPnlUnrPnlValue: TextView = view.findViewById(R.id.tvPnlUnrPnlValue),
    private val tvMarginValue: TextView = view.findViewById(R.id.tvMarginValue),
    private val tvLeverageValue: TextView = view.findViewById(R.id.tvLeverageValue),
    private val tvRisk: TextView = view.findViewById(R.id.tvRisk),
    private val tvRiskValue: TextView = view.findViewById(R.id.tvRiskValue)
) : RecyclerView.ViewHolder(view) {

    /**
     * Null until the first bind call; the click handlers and setters do nothing with it while it
     * is null.
     */
    private var itemMarginPosition: MarginPositionFull? = null

    /**
     * Handlers are attached once per holder, not per bind, and resolve the current position only
     * when tapped.
     */
    init {
        btnMargin.setOnClickListener {
            // The analytics event is sent even when no position is bound yet; only the listener
            // call is skipped.
            AnalyticsManager.sendEvent(AnalyticsManager.Event.OrdersAddMargin)
            itemMarginPosition?.let { marginListener.invoke(it) }
        }
        btnClose.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.OrdersClosePosition)
            itemMarginPosition?.let { closeListener.invoke(it) }
        }
        btnChangeLeverage.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.OrdersChangeLeverage)
            itemMarginPosition?.let { changeLeverageListener.invoke(it) }
        }
    }

    fun bind(marginPosition: MarginPositionFull) {
        itemMarginPosition = marginPosition
        tvMarginPair.text = Formatter.addPerpetualString(
            String.format(
                "%s/%s",
                marginPosition.baseCurrency,
                marginPosition.quoteCurrency
            ),
            tvMarginPair.context
        )

        // Prefixes the leverage with a multiplication sign, e.g. leverage 10 gives "×10".
        tvLeverageValue.text = String.format("\u00d7%s", marginPosition.leverage)
        // Leverage can only be changed for symbols that Formatter.isPerp accepts, so the button is
        // hidden for all others.
        btnChangeLeverage.isVisible = Formatter.isPerp(marginPosition.symbol)
        // These setters must run after itemMarginPosition is assigned above, since each reads that
        // field.
        setPositionValue()
        setEntLiqPrice()
        setPnlUnrPnl()
        setMarginValue()
        setRisk()
    }

    /**
     * Builds "<direction> <quantity> <base>" and colours only the direction word: SHORT uses the
     * negative colour, LONG uses green.
     */
    private fun setPositionValue() {
        var span: String
        var color: Int
        itemMarginPosition?.let {
            when (it.positionType) {
                MarginPositionFull.PositionType.SHORT -> {
                    span = itemView.context.getString(R.string.short_word)
                    color = R.color.negative
                }
                MarginPositionFull.PositionType.LONG -> {
                    span = itemView.context.getString(R.string.long_word)
                    color = R.color.green
                }
                else -> {
                    span = ""
                    color = 0
                }
            }
            val result = String.format("%s %s %s", span, it.quantity, it.baseCurrency)

            tvPositionValue.setTextWithColor(result, color, 0, span.length)
        }
    }

    private fun setEntLiqPrice() {
        itemMarginPosition?.let {
            val currencyTo = Formatter.removePerp(it.quoteCurrency)
            val firstResult =
                String.format("%s / %s %s", it.priceEntry, it.priceLiquidation, currencyTo)
            val spannableStringBuilder = SpannableString(firstResult)
            // Index of the "/" separator: for "100 / 80 USDT" the entry "100" has length 3, so
            // start is 4 and only the slash is dimmed.
            val start = it.priceEntry.length + 1
            // Points at the space before the quote currency, e.g. 13 - 4 - 1 = 8, so the dimmed
            // span covers " USDT" up to the end.
            val startSecond = firstResult.length - currencyTo.length - 1
            spannableStringBuilder.setSpan(
                ForegroundColorSpan(itemView.context.color(R.color.textPrimary_50)),
                start,
                start + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableStringBuilder.setSpan(
                ForegroundColorSpan(itemView.context.color(R.color.textPrimary_50)),
                startSecond,
                firstResult.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            tvEntLiqPriceValue.text = spannableStringBuilder
        }
    }

    private fun setPnlUnrPnl() {
        itemMarginPosition?.let {
            val currencyTo = Formatter.removePerp(it.quoteCurrency)
            val firstResult = String.format(
                "%s / %s %s (%s%%)",
                it.pnl,
                it.unrPnl,
                currencyTo,
                it.unrPnlChangePercent
            )
            val spannableStringBuilder = SpannableString(firstResult)
            // The offsets assume the exact layout of the format string above: the pnl value, " /
            // ", the unrPnl value, a space, the currency, then the percent.
            val start = it.pnl.length + 1
            // For "1.5 / -2 USDT (3%)": start is 4 (the slash) and startSecond is 3 + 3 + 2 + 1 =
            // 9, the first currency letter. Only the currency is dimmed; the percent keeps the
            // default colour.
            val startSecond = it.pnl.length + 3 + it.unrPnl.length + 1
            spannableStringBuilder.setSpan(
                ForegroundColorSpan(itemView.context.color(R.color.textPrimary_50)),
                start,
                start + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableStringBuilder.setSpan(
                ForegroundColorSpan(itemView.context.color(R.color.textPrimary_50)),
                startSecond,
                startSecond + currencyTo.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            tvPnlUnrPnlValue.text = spannableStringBuilder
        }
    }

    private fun setMarginValue() {
        itemMarginPosition?.let {
            val currencyTo = Formatter.removePerp(it.quoteCurrency)
            val result = String.format("%s %s", it.marginBalance, currencyTo)

            // Dims the space and the currency: for "12.3 USDT" the range is 4 to 9.
            tvMarginValue.setTextWithColor(
                result,
                R.color.textPrimary_50,
                result.length - currencyTo.length - 1,
                result.length
            )
        }
    }

    private fun setRisk() {
        itemMarginPosition?.let {
            // The risk label and value are shown only for perp symbols. Both views are set in each
            // branch, so a recycled holder never keeps the other position's visibility.
            if (Formatter.isPerp(it.symbol)) {
                tvRisk.isVisible = true
                tvRiskValue.isVisible = true
                tvRiskValue.text = it.risk
            } else {
                tvRisk.isVisible = false
                tvRiskValue.isVisible = false
            }
        }
    }
}
