/*
 * Lets the user pick a leverage for one symbol, either by typing in a text field or by dragging a
 * seek bar. Both inputs go to LeverageViewModel.setLeverage, and the view model's state LiveData
 * redraws the text, the seek bar, the warning hint and the Apply button. Apply posts the chosen
 * leverage as a fragment result under RESULT_LEVERAGE. setup must run before getSymbol and the
 * observers, and start and stop follow onStart and onStop. Callers build the dialog through
 * getInstance so the argument keys match.
 */
package mob.exchange.tech.conn.ui.fragments.trades.futures.leverage

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.core.os.bundleOf
import androidx.core.view.isInvisible
import androidx.fragment.app.setFragmentResult

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams

import kotlin.math.min

import kotlinx.android.synthetic.main.futures_dialog_leverage.view.*

import org.koin.androidx.viewmodel.ext.android.viewModel

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.rest.dto.ConfigResponse
import mob.exchange.tech.conn.utils.ExchangeSpannableStringBuilder

class LeverageDialog : BottomSheetDialogFragment() {

    companion object {
        private const val INITIAL_LEVERAGE = "initialLeverage"
        private const val SYMBOL_ID = "symbolId"
        private const val CONFIG = "config"

        /**
         * Used both as the fragment-result request key and as the key of the leverage inside the
         * result bundle.
         */
        const val RESULT_LEVERAGE = "resultLeverage"

        /**
         * Leverages from 21 up to maxLeverage set lowLeverage and add the bad_leverage_detail
         * hint.
         */
        private const val MAX_LOW_RISK_LEVERAGE = 20

        fun getInstance(
            symbolId: String,
            initialLeverage: Int,
            config: ConfigResponse?
        ): LeverageDialog = LeverageDialog().apply {
            arguments = bundleOf(
                SYMBOL_ID to symbolId,
                INITIAL_LEVERAGE to initialLeverage,
                CONFIG to config
            )
        }
    }

    private val initialSelectedLeverage by lazy {
        // getInt yields 0 for a missing key, and the elvis operator covers null arguments.
        arguments?.getInt(INITIAL_LEVERAGE) ?: 0
    }

    private val symbolId by lazy {
        arguments?.getString(SYMBOL_ID) ?: ""
    }

    private val config: ConfigResponse? by lazy {
        arguments?.getParcelable(CONFIG)
    }

    /**
     * Stays 0 when the config or its maxInitialLeverage is absent; setupSeekBar then returns early
     * and the 21..maxLeverage range is empty.
     */
    private val maxLeverage by lazy { config?.maxInitialLeverage?.toInt() ?: 0 }

    /**
     * Lazy because resources can only be read once the fragment is attached.
     */
    private val goodLeverageSpan by lazy {
        ForegroundColorSpan(resources.getColor(R.color.darkSecondary))
    }

    private val badLeverageSpan by lazy {
        ForegroundColorSpan(resources.getColor(R.color.negative))
    }

    private val viewModel by viewModel<LeverageViewModel>()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).apply {
            // Keeps the keyboard closed when the sheet first opens, even though it holds a text
            // field.
            window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
            )
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return layoutInflater.inflate(R.layout.futures_dialog_leverage, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel.setup(symbolId, initialSelectedLeverage, config)
        requireView().btnSelectSymbol.text = viewModel.getSymbol()
        requireView().btnApply.setOnClickListener {
            // Posts nothing when the state or its leverage is null, but the sheet is still
            // dismissed.
            viewModel.state.value?.leverage?.let { leverage ->
                setFragmentResult(
                    RESULT_LEVERAGE,
                    bundleOf(
                        RESULT_LEVERAGE to leverage
                    )
                )
            }
            dismiss()
        }
        viewModel.maxPosition.observe(viewLifecycleOwner) {
            // A Value shows its text and Unlimited shows the localized string, while any other
            // field clears the text.
            requireView().maximumText.text = when (it) {
                is LeverageDialogField.Value -> it.text
                is LeverageDialogField.Unlimited -> getString(R.string.unlimited)
                else -> null
            }
            // isInvisible keeps the layout space, so the rows below do not shift when values
            // arrive.
            requireView().maximumText.isInvisible = it.isEmpty()
            requireView().maximumTitle.isInvisible = it.isEmpty()
        }
        viewModel.buyingPower.observe(viewLifecycleOwner) {
            requireView().buyingPowerText.text = if (it is LeverageDialogField.Value) {
                it.text
            } else {
                null
            }
            requireView().buyingPowerText.isInvisible = it.isEmpty()
            requireView().buyingPowerTitle.isInvisible = it.isEmpty()
        }
        viewModel.state.observe(viewLifecycleOwner) { state ->
            val leverage = state.leverage
            // Caps the buying-power limit at maxLeverage; for example, maxLeverage 50 with a limit
            // of 80 gives 50.
            val maxBuyingPowerLeverage = state.maxBuyingPowerLeverage?.let { maxLeverage.coerceAtMost(it.toInt()) }
            // setText resets the cursor, so the old end position is put back, capped to the new
            // length; for example, typing "05" gives 5, and the end position 2 becomes 1.
            val sc = requireView().leverageEditText.selectionEnd
            // Setting the text fires the TextWatcher added in setupSeekBar, so setLeverage gets
            // this value again.
            requireView().leverageEditText.setText(leverage?.toString() ?: "")
            requireView().leverageEditText.setSelection(
                sc.coerceAtMost(requireView().leverageEditText.length())
            )
            // A null leverage, such as from an empty field, leaves the seek bar where it was.
            leverage?.let {
                requireView().leverageSeekBar.setProgress(it.toFloat())
            }
            if (leverage != null && leverage > 0) {
                // Leverage above the low-risk limit gets a warning
                val lowLeverage = leverage in MAX_LOW_RISK_LEVERAGE + 1..maxLeverage
                // False when there is no buying-power limit; otherwise true at or above the capped
                // limit.
                val highLeverage = maxBuyingPowerLeverage?.let { leverage >= it } ?: false
                val showHint = lowLeverage || highLeverage
                requireView().help.isInvisible = !showHint
                if (showHint) {
                    val stringBuilder = ExchangeSpannableStringBuilder()
                    // The good_leverage_detail line comes first, on its own line, followed by
                    // bad_leverage_detail.
                    if (highLeverage) {
                        stringBuilder.append(getString(R.string.good_leverage_detail), goodLeverageSpan)
                        stringBuilder.append("\n")
                    }
                    if (lowLeverage) {
                        stringBuilder.append(getString(R.string.bad_leverage_detail), badLeverageSpan)
                    }
                    requireView().help.text = stringBuilder
                } else {
                    requireView().help.text = null
                }
                // Apply works only for a positive leverage; null, zero or negative values disable
                // and dim it.
                requireView().btnApply.isEnabled = true
                requireView().btnApply.alpha = 1.0f
            } else {
                requireView().btnApply.isEnabled = false
                requireView().btnApply.alpha = 0.5f
            }
        }
        requireView().buyingPowerTitle.text = "${getString(R.string.buying_power_title)}:"
        setupSeekBar()
    }

    override fun onStart() {
        super.onStart()
        viewModel.start()
    }

    override fun onStop() {
        super.onStop()
        viewModel.stop()
    }

    private fun setupSeekBar() {
        // Returning here also avoids dividing by min(5, 0), which would be zero.
        if (maxLeverage == 0) {
            return
        }
        val range = 1..maxLeverage
        // At most five ticks, counted down from the maximum leverage
        val step = maxLeverage / min(5, maxLeverage)
        var tickValue = maxLeverage
        val listTicks = mutableListOf<String>()
        // For maxLeverage 100 the step is 20 and the labels are 100, 80, 60, 40, 20, 0; for 3 the
        // step is 1 and they run 3, 2, 1, 0.
        while (step > 0 && tickValue >= 0) {
            listTicks.add(tickValue.toString())
            tickValue -= step
        }
        requireView().leverageSeekBar.setMin(range.first.toFloat())
        requireView().leverageSeekBar.setMax(range.last.toFloat())
        // The labels are collected from high to low, so they are reversed to run from low to high.
        requireView().leverageSeekBar.customTickTexts(listTicks.asReversed().toTypedArray())
        requireView().leverageSeekBar.setProgress(initialSelectedLeverage.toFloat())
        // The dollar sign is escaped so the library gets the literal ${PROGRESS} placeholder to
        // fill with the progress.
        requireView().leverageSeekBar.setIndicatorTextFormat("x\${PROGRESS}")
        requireView().leverageSeekBar.setTickCount(listTicks.size)
        requireView().leverageEditText.addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Text that is empty or not a number becomes null, which disables Apply
                    // through the state observer.
                    viewModel.setLeverage(s.toString().toIntOrNull())
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            }
        )
        requireView().leverageSeekBar.setOnSeekChangeListener(
            object : OnSeekChangeListener {
                override fun onSeeking(seekParams: SeekParams) {
                    viewModel.setLeverage(seekParams.progress)
                }

                override fun onStartTrackingTouch(seekBar: IndicatorSeekBar) {
                    // Dragging moves the focus off the text field so the seek bar drives the
                    // value.
                    if (requireView().leverageEditText.isFocused) {
                        requireView().leverageEditText.clearFocus()
                    }
                }

                override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {
                    // Sends the final position once more when the drag ends.
                    viewModel.setLeverage(seekBar.progress)
                }
            }
        )
    }
}
