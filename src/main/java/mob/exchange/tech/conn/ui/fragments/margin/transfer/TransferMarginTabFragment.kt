/*
 * A tab screen that moves funds between a trading or derivatives account and the margin account of
 * one symbol, in the direction set by isPlus. Arguments are read lazily, and onViewCreated wires
 * the amount field, tap handlers and observers of the view model's state, loading, success and
 * error streams. onStart hands the direction to the view model and starts it, and onStop dismisses
 * any snackbar and stops it. Each state emission goes through renderState, which relabels both
 * sides, fills balances and projected power, liquidation price and risk, and prefills the amount
 * once.
 */
package mob.exchange.tech.conn.ui.fragments.margin.transfer

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible

import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.fragment_transfer_margin_tab.view.*

import org.koin.androidx.viewmodel.ext.android.viewModel

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.trades.margin.position.RiskDetailsDialog
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.hideKeyboard
import mob.exchange.tech.conn.utils.extensions.showActionDisabled
import mob.exchange.tech.conn.utils.extensions.showActionEnabled
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.inputlistener.EditTextChangedListener
import mob.exchange.tech.conn.utils.inputlistener.ZerosAndLengthInputFilter

class TransferMarginTabFragment : BaseFragmentNavigation(R.layout.fragment_transfer_margin_tab) {
    /**
     * True means funds go into margin, false means out of it; a missing argument or bundle falls
     * back to true.
     */
    private val isPlus by lazy { arguments?.getBoolean(IS_PLUS, true) ?: true }
    private val symbol by lazy { arguments?.getString(SYMBOL, "BTCUSDT") ?: "BTCUSDT" }
    /**
     * Falls back to MarginAccountType.default() when no parcelable was stored under TYPE.
     */
    private val type by lazy {
        arguments?.getParcelable<MarginAccountType>(TYPE) ?: MarginAccountType.default()
    }
    private val tooltipPower by lazy {
        TooltipDialog.newInstance(
            getString(R.string.buying_power_title),
            getString(R.string.buying_power_tooltip)
        )
    }
    private val viewModel by viewModel<TransferMarginViewModel>()

    /**
     * Set false on the first render, so later state emissions do not overwrite what the user has
     * typed; it is not reset here when the view is recreated.
     */
    private var isFirstTime = true
    /**
     * The when must be exhaustive, so Spot and Derivatives are the only cases it has to handle.
     */
    private val accountTitleResId get() = when (type) {
        MarginAccountType.Spot -> R.string.trading_account
        MarginAccountType.Derivatives -> R.string.derivatives
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Amount changes are forwarded by the EditTextChangedListener below
        requireView().etAmount.addTextChangedListener(ZerosAndLengthInputFilter(editText = requireView().etAmount) {})

        // Tapping the source box fills the maximum: the whole balance when moving in, the
        // available margin balance when moving out. The setText also reaches the view model
        // through the text listener registered below.
        requireView().bgFrom.setOnClickListener {
            if (isPlus)
                requireView().etAmount.setText(viewModel.getState().value?.balance)
            else
                requireView().etAmount.setText(viewModel.getState().value?.marginBalance?.available)
        }
        requireView().etAmount.addTextChangedListener(EditTextChangedListener {
            viewModel.onAmountChanged(it)
        })
        requireView().btnTransfer.setOnClickListener {
            // The event depends on both account type and direction, e.g. Derivatives with isPlus
            // false sends IsolatedMarginTransferMarginToDerivatives.
            val event = when (type) {
                MarginAccountType.Spot -> {
                    if (isPlus)
                        AnalyticsManager.Event.IsolatedMarginTransferSpotToMargin
                    else
                        AnalyticsManager.Event.IsolatedMarginTransferMarginToSpot
                }
                MarginAccountType.Derivatives -> {
                    if (isPlus)
                        AnalyticsManager.Event.IsolatedMarginTransferDerivativesToMargin
                    else
                        AnalyticsManager.Event.IsolatedMarginTransferMarginToDerivatives
                }
            }
            AnalyticsManager.sendEvent(event)
            requireView().etAmount.hideKeyboard()
            viewModel.doTransfer()
        }
        requireView().ivPowerTooltip.setOnClickListener {
            tooltipPower.show(childFragmentManager, "TooltipDialog")
        }
        requireView().ivRiskTooltip.setOnClickListener {
            // The risk dialog opens only when the current state has a non-null currentRisk.
            viewModel.getState().value?.currentRisk?.let {
                RiskDetailsDialog.getInstance(it).show(childFragmentManager, "PositionDetailsDialog")
            }
        }

        // Symbol and type are set here, before onStart calls setPlus and start, because
        // onViewCreated runs first.
        viewModel.setSymbol(symbol)
        viewModel.setType(type)
        viewModel.getState().observe(viewLifecycleOwner, ::renderState)
        // While loading, the progress view replaces the main content, and the content returns when
        // loading ends.
        viewModel.loading.observe(viewLifecycleOwner) {
            requireView().progress.isVisible = it
            requireView().clMainWrapper.isGone = it
        }
        viewModel.transferSuccess.observe(viewLifecycleOwner) {
            // Acted on only when once is true; clearing the field also sends the empty amount to
            // the view model through the text listener.
            if (it.once) {
                showSnackbar(R.string.successful_margin_transfer, viewModel.getState().value?.quoteCurrency)
                requireView().etAmount.setText("")
            }
        }
        viewModel.transferError.observe(viewLifecycleOwner) {
            if (it.once) {
                showSnackbar(R.string.failed_margin_transfer)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Direction is passed on every start, right before start, so the view model always has it
        // when it begins.
        viewModel.setPlus(isPlus)
        viewModel.start()
    }

    override fun onStop() {
        super.onStop()
        // The snackbar is dismissed here so it does not stay on screen while the tab is stopped.
        snackbar?.dismiss()
        viewModel.stop()
    }

    private var snackbar: Snackbar? = null

    @SuppressLint("SetTextI18n")
    private fun renderState(state: TransferMarginState) {
        (parentFragment as? TransferMarginFragment)?.setSymbol(state.baseCurrency, state.quoteCurrency)
        if (isPlus) {
            requireView().tvFromSide.text = requireContext().getString(accountTitleResId)
            requireView().tvToSide.text = requireContext().getString(R.string.margin)
            requireView().tvAmountFrom.text = "${state.balance} ${state.quoteCurrency}"
            requireView().tvAmountTo.text = "${state.marginBalance?.marginBalance} ${state.quoteCurrency}"
            if (isFirstTime) {
                isFirstTime = false
                requireView().etAmount.setText(state.balance)
            }
            // Only a balance that parses to exactly zero, such as "0.00", disables the button.
            if (state.balance.toDouble() == 0.0) {
                requireView().btnTransfer.showActionDisabled(hintAllowed = false)
            } else {
                requireView().btnTransfer.showActionEnabled()
            }
        } else {
            requireView().tvFromSide.text = requireContext().getString(R.string.margin)
            requireView().tvToSide.text = requireContext().getString(accountTitleResId)
            requireView().tvAmountFrom.text = "${state.marginBalance?.available} ${state.quoteCurrency}"
            requireView().tvAmountTo.text = "${state.balance} ${state.quoteCurrency}"
            if (isFirstTime) {
                isFirstTime = false
                requireView().etAmount.setText(state.marginBalance?.available)
            }
            // Only a parsed zero disables the button; a null or unparsable available value leaves
            // it enabled.
            val transferValue = state.marginBalance?.available?.toDoubleOrNull()
            if (transferValue == 0.0) {
                requireView().btnTransfer.showActionDisabled(hintAllowed = false)
            } else {
                requireView().btnTransfer.showActionEnabled()
            }
        }
        requireView().tvAmountCurrency.text = state.quoteCurrency
        requireView().tvBuyingPowerTitle.text = requireContext().getString(R.string.buying_power, state.quoteCurrency)
        requireView().tvLiqPriceTitle.text = requireContext().getString(R.string.liq_price, state.quoteCurrency)

        requireView().tvCurrentPower.text = state.currentPower
        requireView().tvExpectedPower.text = state.expectedPower
        requireView().tvCurrentPrice.text = state.currentLiqPrice
        requireView().tvExpectedPrice.text = state.expectedLiqPrice
        requireView().tvCurrentRisk.text = state.currentRisk
        requireView().tvExpectedRisk.text = state.expectedRisk

        // A liquidation price increase shows a green up arrow, while a risk increase passes red
        // and shows a red up arrow, since higher risk is unfavourable.
        setChangeIcon(requireView().ivLiqPriceChange, state.liqPriceIncrease)
        setChangeIcon(requireView().ivRiskChange, state.riskIncrease, true)

        if (state.error.once) {
            showToast(R.string.something_wrong_try_later)
        }
        if (state.amountNotValid.once) {
            showToast(R.string.amount_not_a_valid)
        }
    }

    private fun setChangeIcon(view: ImageView, state: Boolean?, red: Boolean = false) {
        with(view) {
            val color = when {
                // A null change makes the icon transparent and keeps its last rotation.
                state == null -> R.color.transparent
                state -> {
                    // An increase turns the arrow to point up; a decrease turns it back.
                    rotation = 180f
                    if (red) R.color.negative else R.color.green
                }
                else -> {
                    rotation = 0f
                    if (red) R.color.green else R.color.negative
                }
            }
            // SRC_IN tints the icon's opaque pixels with the chosen color and keeps its shape.
            setColorFilter(
                PorterDuffColorFilter(
                    requireContext().color(color),
                    PorterDuff.Mode.SRC_IN
                )
            )
        }
    }

    companion object {
        private const val IS_PLUS = "isPlus"
        private const val SYMBOL = "symbol"
        private const val TYPE = "type"
        /**
         * Position 0 is the tab that moves funds into margin; any other position moves them out.
         */
        fun newInstance(position: Int, symbol: String, type: MarginAccountType) = TransferMarginTabFragment().apply {
            arguments = bundleOf(
                IS_PLUS to (position == 0),
                SYMBOL to symbol,
                TYPE to type
            )
        }
    }

    private fun showSnackbar(
        @StringRes stringId: Int,
        vararg formatArgs: Any?
    ) {
        // Nothing is shown once the view is gone; the field keeps the latest snackbar so onStop
        // can dismiss it.
        view?.let {
            snackbar = Snackbar.make(it, getString(stringId, *formatArgs), Snackbar.LENGTH_LONG).apply {
                setAction("Ok") {
                    dismiss()
                }
            }
            snackbar?.show()
        }
    }
}
