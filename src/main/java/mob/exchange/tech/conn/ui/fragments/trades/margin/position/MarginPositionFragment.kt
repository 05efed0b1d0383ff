/*
 * Shows one margin position for a symbol and lets the user act on it. It observes the view model's
 * position and renders the quantity, side, prices, PnL, margin, leverage and risk into text views,
 * with the quote currency dimmed by spans. Clicks either go to the view model to close the
 * position, go to the parent fragment as fragment results, or open a details bottom sheet. A
 * close-position dialog opens when the view model asks for it, and it gets values from a second
 * LiveData until an order is placed. A button animates the panel's height between collapsedHeight
 * and expandedHeight, and the view model runs only between onResume and onPause.
 */
package mob.exchange.tech.conn.ui.fragments.trades.margin.position

import android.animation.Animator
import android.animation.ValueAnimator
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult

import com.google.android.material.snackbar.Snackbar

import java.text.DecimalFormat

import kotlinx.android.synthetic.main.fragment_margin_position.*

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.margin.MarginPositionFull
import mob.exchange.tech.conn.ui.dialogs.ClosePositionDialog
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.ExchangeSpannableStringBuilder
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.addRipple
import mob.exchange.tech.conn.utils.extensions.clone
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.dip

import org.koin.androidx.viewmodel.ext.android.viewModel

class MarginPositionFragment : Fragment(R.layout.fragment_margin_position) {

    companion object {
        /**
         * Result keys the parent fragment listens for; both results are sent with an empty bundle.
         */
        const val KEY_MARGIN_CLICK = "KEY_MARGIN_CLICK"
        const val KEY_LEVERAGE_CLICK = "KEY_LEVERAGE_CLICK"

        /**
         * Uses grouping and exactly two decimals, so 12345.6 becomes "12,345.60" in an English
         * locale.
         */
        private val commasFormat = DecimalFormat("#,##0.00")

        fun newInstance(symbolId: String) : MarginPositionFragment = MarginPositionFragment().apply {
            arguments = Bundle().apply {
                putString("symbol", symbolId)
            }
        }
    }

    /**
     * Lazy, so arguments are read only after the fragment exists; falls back to "BTCUSDT" when
     * newInstance was not used.
     */
    private val symbolId by lazy { arguments?.getString("symbol") ?: "BTCUSDT" }

    /**
     * Stays 0 here, so the collapsed panel is hidden by zero height rather than by visibility.
     */
    private var collapsedHeight = 0
    private val expandedHeight = 84.dip()

    /**
     * Last started height animation, kept so the next toggle can cancel it before starting the
     * opposite one.
     */
    private var animator: ValueAnimator? = null

    private var positionIsVisible = false

    private val viewModel by viewModel<MarginPositionViewModel>()

    /**
     * Shared dim span that is cloned on every append, because a single span object can cover only
     * one range of a Spannable.
     */
    private val span by lazy { ForegroundColorSpan(requireContext().color(R.color.textPrimary_50)) }

    private var snackbar: Snackbar? = null
    private var closePositionDialog: ClosePositionDialog? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A new dialog is made for each view; placing an order first detaches the dialog's data
        // observers so it stops updating, then asks the view model to close the position.
        closePositionDialog = ClosePositionDialog(requireContext()).apply {
            setOnPlaceOrderClick {
                viewModel.dataClosePositionDialog.removeObservers(viewLifecycleOwner)
                viewModel.closePosition(it)
            }
        }

        // Passed to the view model before any observer below is registered and before start() runs
        // in onResume.
        viewModel.setSymbolId(symbolId)

        btnClose.addRipple(selectable = false)
        btnClose.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeMarginClose)
            viewModel.closePositionClicked()
        }

        btnPositionMargin.addRipple(selectable = false)
        btnPositionMargin.setOnClickListener {
            // If this fragment has no parent fragment, the click does nothing.
            parentFragment?.setFragmentResult(KEY_MARGIN_CLICK, bundleOf())
        }

        btnPositionChangeLiverage.addRipple(selectable = false)
        btnPositionChangeLiverage.setOnClickListener {
            parentFragment?.setFragmentResult(KEY_LEVERAGE_CLICK, bundleOf())
        }

        // Opens the details sheet only once a position has been loaded; taps before that are
        // ignored.
        positionRoot.setOnClickListener {
            viewModel.position.value?.let {
                val bottomSheet = PositionDetailsDialog.getInstance(it)
                bottomSheet.show(childFragmentManager, "PositionDetailsDialog")
            }
        }

        // Each new view starts collapsed, with the arrow at -90 degrees to match the end state of
        // collapse().
        positionIsVisible = false
        icDropDown.rotation = -90f

        // Sets the zero height directly, with no animation.
        positionRoot.let {
            val params = it.layoutParams.apply { height = collapsedHeight }
            it.layoutParams = params
        }

        // Cancelling stops the old animation from writing heights. The new one starts from its
        // full end value, so reversing at 40px while expanding makes the panel jump to 84dp and
        // then shrink.
        btnExpand.setOnClickListener {
            if (positionIsVisible) {
                positionIsVisible = false
                animator?.cancel()
                collapse()
            } else {
                positionIsVisible = true
                animator?.cancel()
                expand()
            }
        }

        viewModel.position.observe(viewLifecycleOwner) {
            renderView(it)
        }
        // Success and error share the same snackbar arguments: base currency, quote currency
        // passed through Formatter.removePerp, and quantity.
        viewModel.closePositionSuccess.observe(viewLifecycleOwner) {
            it.doOnce { item ->
                showSnackbar(R.string.success_close_position,
                    item.baseCurrency,
                    Formatter.removePerp(item.quoteCurrency),
                    item.quantity
                )
            }
        }
        viewModel.closePositionError.observe(viewLifecycleOwner) {
            it.doOnce { item ->
                showSnackbar(R.string.error_close_position,
                    item.baseCurrency,
                    Formatter.removePerp(item.quoteCurrency),
                    item.quantity
                )
            }
        }
        viewModel.showClosePositionDialog.observe(viewLifecycleOwner) {
            it.doOnce { item ->
                closePositionDialog?.show(item)
                // This observer is registered only after the dialog is shown. It passes the three
                // parts of each triple to updateValues until the place-order click removes it.
                viewModel.dataClosePositionDialog.observe(viewLifecycleOwner) { dialog ->
                    closePositionDialog!!.updateValues(dialog.first, dialog.second, dialog.third)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // start and stop bracket the resumed period, so the view model is active only while the
        // fragment is visible.
        viewModel.start()
    }

    override fun onPause() {
        super.onPause()
        viewModel.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dialog cleanup is done in onDestroy, not with the view, so it follows the fragment's
        // lifetime.
        closePositionDialog?.onCleared()
    }

    private fun renderView(position: MarginPositionFull) {

        // Each field is rebuilt from this one position, with the quote currency passed through
        // Formatter.removePerp for each call.
        with(position) {
            setShortLong(quantity, positionType, baseCurrency, unrPnl, unrPnlChangePercent, Formatter.removePerp(quoteCurrency))
            setPrice(priceEntry, priceLiquidation, Formatter.removePerp(quoteCurrency))
            setPnl(pnl, unrPnl, unrPnlChangePercent, Formatter.removePerp(quoteCurrency))
            setMargin(marginBalance, leverage, Formatter.removePerp(quoteCurrency))
            setRisk(risk)
        }
    }

    private fun setShortLong(
        quantity: String,
        positionType: MarginPositionFull.PositionType,
        baseCurrency: String,
        unrPnl: String,
        unrPnlChangePercent: String,
        quoteCurrency: String
    ) {

        // Any position type other than LONG is coloured negative.
        val isLong = positionType == MarginPositionFull.PositionType.LONG
        tvShortLong.text = "$quantity $baseCurrency"
        if (isLong) {
            tvShortLong.setTextColor(requireContext().color(R.color.positive))
        } else {
            tvShortLong.setTextColor(requireContext().color(R.color.negative))
        }

        val unrPnlString = "${getString(R.string.unr_pnl)}"
        val tvUpnl = "$unrPnlString $unrPnl $quoteCurrency ($unrPnlChangePercent%)"
        // Only the first occurrence of the currency text is dimmed. For unrPnl "5", quote "USD"
        // and percent "1", the line ends "5 USD (1%)" and the span covers those three letters.
        val spannable = SpannableString(tvUpnl).apply {
            val color = requireContext().color(R.color.textPrimary_50)
            setSpan(
                ForegroundColorSpan(color),
                tvUpnl.indexOf(quoteCurrency),
                tvUpnl.indexOf(quoteCurrency) + quoteCurrency.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
        tvShortLongUpnl.text = spannable
    }

    private fun setPrice(enterPrice: String, liqPrice: String, quoteCurrency: String) {
        // Unparsable prices show as 0.00, so entry "27000.5" with liquidation "abc" gives
        // "27,000.50 USD / 0.00 USD", with the currencies and the slash dimmed.
        val price = ExchangeSpannableStringBuilder()
            .append(commasFormat.format(enterPrice.toDoubleOrNull() ?: 0.0))
            .append(" ")
            .append(quoteCurrency, span.clone())
            .append(" / ", span.clone())
            .append(commasFormat.format(liqPrice.toDoubleOrNull() ?: 0.0))
            .append(" ")
            .append(quoteCurrency, span.clone())
        tvPrice.text = price
    }

    private fun setRisk(risk: String) {
        // Risk is shown as received, with only a percent sign added.
        tvPositionRisk.text = "$risk%"
    }

    private fun setMargin(margin: String, leverage: String, quoteCurrency: String) {
        // Dims the currency the same way as the PnL line; leverage "10" is then shown as "x10".
        tvPositionMargin.text = SpannableString("$margin $quoteCurrency").apply {
            val color = requireContext().color(R.color.textPrimary_50)
            setSpan(
                ForegroundColorSpan(color),
                indexOf(quoteCurrency),
                indexOf(quoteCurrency) + quoteCurrency.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
        tvPositionLeverage.text = "x$leverage"
    }

    private fun setPnl(pnl: String, unrPnl: String, unrPnlChangePercent: String, quoteCurrency: String) {
        // PnL values are shown raw, while prices are formatted with commasFormat.
        val text =
            ExchangeSpannableStringBuilder()
                .append(pnl).append(" ")
                .append(quoteCurrency, span.clone())
                .append(" / ", span.clone())
                .append(unrPnl).append(" ")
                .append(quoteCurrency, span.clone())
                .append(" ($unrPnlChangePercent%)")
        tvPnl.text = text
    }

    private fun showSnackbar(stringId: Int, vararg args: Any) {
        // Skipped when the view is already gone; the OK action only dismisses the snackbar.
        view?.let {
            val snackbar = Snackbar.make(it, getString(stringId, *args), Snackbar.LENGTH_LONG)
            snackbar.setAction(getString(R.string.ok)) {
                snackbar.dismiss()
            }
            snackbar.show()
            this.snackbar = snackbar
        }
    }

    private fun expand() {
        // On each frame the current height goes into the layout params; frames that arrive after
        // the view is destroyed are ignored.
        val closeAnim = ValueAnimator.ofInt(collapsedHeight, expandedHeight)
        closeAnim.addUpdateListener {
            if (view == null) return@addUpdateListener
            val value = it.animatedValue as Int
            positionRoot.let { view ->
                val params = view.layoutParams.apply { height = value }
                view.layoutParams = params
            }
        }
        closeAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {}

            override fun onAnimationEnd(animator: Animator) {}

            override fun onAnimationCancel(animator: Animator) {}

            override fun onAnimationStart(animator: Animator) {
                // The arrow turns to 0 degrees as soon as the height animation starts, not when it
                // ends.
                icDropDown.animate().rotation(0f)
            }
        })
        closeAnim.start()
        animator = closeAnim
    }

    private fun collapse() {
        // Mirror of expand, going from expandedHeight down to collapsedHeight.
        val closeAnim = ValueAnimator.ofInt(expandedHeight, collapsedHeight)
        closeAnim.addUpdateListener {
            if (view == null) return@addUpdateListener
            val value = it.animatedValue as Int
            positionRoot.let {view ->
                val params = view.layoutParams.apply { height = value }
                view.layoutParams = params
            }
        }
        closeAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {}

            override fun onAnimationEnd(animator: Animator) {}

            override fun onAnimationCancel(animator: Animator) {}

            override fun onAnimationStart(animator: Animator) {
                // Turns the arrow back to -90 degrees, the same angle set when the view is
                // created.
                icDropDown.animate().rotation(-90f)
            }
        })
        closeAnim.start()
        animator = closeAnim
    }
}
