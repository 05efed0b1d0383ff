/*
 * Shows one trade's details in a bottom sheet. The companion factory puts a TradeReport into the
 * fragment arguments, and onViewCreated reads it back and builds dimmed currency-suffix spans. It
 * then fills the date, amount, total, fee, price and total-cost views in that order. The
 * quote-currency span is shared: total and fee append it before setupPrice adds the buy/sell
 * colour span to that same object.
 */
package mob.exchange.tech.conn.ui.fragments.reports.tabs.trade

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.isToday

class TradeDetailBottomDialog : BottomSheetDialogFragment() {

    /**
     * Assigned in onViewCreated before any setup method runs, so those methods must not be called
     * earlier.
     */
    private lateinit var tradeReport: TradeReport
    private var spanBaseCurrency: SpannableString = SpannableString("")
    private var spanQuoteCurrency: SpannableString = SpannableString("")
    private var isBuy: Boolean = false

    /**
     * Uses the "US" tag when Settings holds no locale; both date formats below share this locale.
     */
    private val locale = Locale(Settings.getLocale() ?: "US")
    private val dateFormatTimesAndSalesWithoutDay =
        SimpleDateFormat("HH:mm:ss", locale)
    private val dateFormatTimesAndSalesWithMonth =
        SimpleDateFormat("HH:mm, dd MMM", locale)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.dialog_trade_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // If the argument is missing, the dialog closes and returns before tradeReport is touched,
        // which avoids an uninitialized lateinit access.
        val trReport = arguments?.getParcelable<TradeReport>(TRADE_REPORT_KEY)
        if (trReport == null) {
            dismiss()
            return
        }

        tradeReport = trReport

        spanBaseCurrency = SpannableString(tradeReport.baseCurrency).apply {
            val textColor = requireContext().color(R.color.textPrimary_50)
            val color = ForegroundColorSpan(textColor)
            setSpan(color, 0, this.length, SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        spanQuoteCurrency = SpannableString(Formatter.removePerp(tradeReport.quoteCurrency)).apply {
            val textColor = requireContext().color(R.color.textPrimary_50)
            val color = ForegroundColorSpan(textColor)
            setSpan(color, 0, this.length, SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // Any side other than BUY is treated as a sell for the price colour and the sign of the
        // fee in total cost.
        isBuy = tradeReport.side == Order.Side.BUY

        // Trade pair with symbol
        requireView().findViewById<TextView>(R.id.tvSymbol).run {
            text = "${tradeReport.baseCurrency}/${tradeReport.quoteCurrency}"
        }

        setupDate()
        setupAmount()
        setupTotal()
        setupFee()
        setupPrice()
        setupTotalCost()
    }

    private fun setupDate() {
        var dateStr = "-"
        try {
            val date = Date(tradeReport.timestamp)
            // A trade from today shows only the time; an older one adds day and month, e.g.
            // "14:05, 03 Mar".
            dateStr = if (date.isToday) {
                dateFormatTimesAndSalesWithoutDay.format(date)
            } else {
                dateFormatTimesAndSalesWithMonth.format(date)
            }
        } catch (e: Exception) {
            // fall back to the "-" placeholder
        }

        requireView().findViewById<TextView>(R.id.tvDate).run {
            text = dateStr
        }
    }


    private fun setupAmount() {
        requireView().findViewById<TextView>(R.id.tvAmount).run {
            text = tradeReport.volume
            append("  ")
            append(spanBaseCurrency)
        }
    }

    private fun setupPrice() {
        requireView().findViewById<TextView>(R.id.tvPrice).run {
            // The number gets the full side colour and the currency suffix gets the 50 variant.
            val colorResId = if (isBuy) R.color.positive else R.color.negative
            val colorAlphaResId = if (isBuy) R.color.positive_50 else R.color.negative_50
            setTextColor(context.color(colorResId))

            spanQuoteCurrency.setSpan(
                ForegroundColorSpan(context.color(colorAlphaResId)),
                0,
                spanQuoteCurrency.length,
                SPAN_EXCLUSIVE_EXCLUSIVE
            )
            text = tradeReport.price
            append("  ")
            append(spanQuoteCurrency)
        }
    }

    private fun setupTotal() {
        // BigDecimal(String) throws NumberFormatException for a non-numeric volume or price, and
        // nothing here catches it. Example: volume "0.5" and price "2000.10" give 1000.050, shown
        // as "1000.05".
        val amount = BigDecimal(tradeReport.volume)
        val price = BigDecimal(tradeReport.price)

        val total = amount.multiply(price)

        requireView().findViewById<TextView>(R.id.tvTotal).run {
            text = total.stripTrailingZeros().toPlainString()
            append("  ")
            append(spanQuoteCurrency)
        }
    }

    private fun setupFee() {
        // An unparsable fee becomes 0.0 and is labelled as a fee. A negative fee is labelled as a
        // rebate and shown as its absolute value, so "-0.3" shows as "0.3".
        val fee = tradeReport.fee.toDoubleOrNull() ?: 0.0

        requireView().findViewById<TextView>(R.id.tvFeeLabel).run {
            text = getString(if (fee < 0.0) R.string.rebate else R.string.fee)
        }

        requireView().findViewById<TextView>(R.id.tvFee).run {
            text = Formatter.amountRoundUpTo13(abs(fee))
            append("  ")
            append(spanQuoteCurrency)
        }
    }

    private fun setupTotalCost() {
        requireView().findViewById<TextView>(R.id.tvTotalCost).run {

            // On a buy the fee is added to volume×price, and on a sell it is subtracted. Example:
            // volume 2, price 10, fee 0.5 gives 20.5 for a buy and 19.5 for a sell. A negative fee
            // reverses the direction.
            val feeFormatted = if (isBuy){
                (tradeReport.fee.toBigDecimalOrNull() ?: BigDecimal.ZERO)
            }else{
                (tradeReport.fee.toBigDecimalOrNull() ?: BigDecimal.ZERO).negate()
            }


            val amount = BigDecimal(tradeReport.volume)
            val price = BigDecimal(tradeReport.price)

            val total = amount.multiply(price)

            text = total.add(feeFormatted).stripTrailingZeros().toPlainString()
            append("  ")
            // Appended as plain text, so this suffix gets neither the dimmed nor the side colour
            // span.
            append(Formatter.removePerp(tradeReport.quoteCurrency))
        }
    }


    companion object {
        private const val TRADE_REPORT_KEY = "tradeReportKey"

        /**
         * Passing the report through the arguments Bundle lets it be read again in onViewCreated
         * when the fragment is recreated.
         */
        fun getInstance(
            tradeReport: TradeReport
        ) = TradeDetailBottomDialog().apply {
            arguments = Bundle().apply {
                putParcelable(TRADE_REPORT_KEY, tradeReport)
            }
        }
    }
}
