/*
 * Converts an amount of the fragment's base symbol into one of the conversionSymbols targets; the
 * work itself is left to ConverterViewModel. onViewCreated wires clicks and text edits to
 * view-model calls and subscribes to its LiveData streams to update the views. It calls setData
 * only after those observers are attached. When a conversion succeeds, the target symbol is
 * published as a fragment result under KEY_CONVERTER_RESULT, and a custom snackbar links to that
 * symbol's detail screen. The target currency is picked in SelectCurrencyDialog, whose choice
 * returns through the fragment result API.
 */
package mob.exchange.tech.conn.ui.fragments.converter

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.Observer
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.fragment_converter.*
import kotlinx.android.synthetic.main.snackbar_converter.view.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.currency.detail.CurrencyDetailFragment
import mob.exchange.tech.conn.ui.fragments.withdraw.WithdrawFragment
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.hideKeyboard
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import org.koin.androidx.viewmodel.ext.android.viewModel

class ConverterFragment : BaseFragmentNavigation(R.layout.fragment_converter) {

    /**
     * Falls back to "BTCUSDT" both when there are no arguments and when the key is absent.
     */
    private val symbol: String by lazy { arguments?.getString(SYMBOL, "BTCUSDT") ?: "BTCUSDT" }
    /**
     * Missing arguments give an empty list, so the currency picker stays closed and its dropdown
     * hidden.
     */
    private val conversionSymbols: List<String> by lazy { arguments?.getStringArrayList(CONVERSION_SYMBOLS) ?: emptyList() }
    private val viewModel: ConverterViewModel by viewModel()

    companion object {
        private const val SYMBOL = "SYMBOL"
        private const val CONVERSION_SYMBOLS = "CONVERSION_SYMBOLS"
        private const val KEY_SELECT_CURRENCY = "KEY_SELECT_CURRENCY"
        const val KEY_CONVERTER_RESULT = "KEY_CONVERTER_RESULT"

        // The list is copied into an ArrayList because putStringArrayList only accepts ArrayList.
        fun newInstance(symbol: String, conversionSymbols: List<String>) = ConverterFragment().apply {
            arguments = Bundle().apply {
                putString(SYMBOL, symbol)
                putStringArrayList(CONVERSION_SYMBOLS, ArrayList(conversionSymbols))
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Selected is the normal, error-free look of the amount background, and setErrorVisibility
        // clears it while an error is shown.
        bgAmount.isSelected = true

        btnBack.setOnClickListener { Navigation.goBack() }

        layoutAvailable.setOnClickListener { viewModel.setDefaultAmount() }

        clTo.setOnClickListener {
            // With zero or one target there is nothing to choose, so no dialog opens, which
            // matches the hidden toDropDown.
            if (conversionSymbols.size > 1)
                openSelectCurrencyDialog(viewModel::handleSelectedCurrency)
        }

        // The raw text is passed on unparsed, and any parsing or validation happens in the view
        // model.
        btnConvert.setOnClickListener { viewModel.convertCurrencies(etAmount.text.toString()) }

        etAmount.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke clears a previous validation error, so a stale message never
                // stays over edited input.
                viewModel.clearTransferError()
            }
        })

        viewModel.state.observe(viewLifecycleOwner, Observer {
            tvConvertCurrencies.text = formatConvertCurrencies(it.selectedCurrency)
            toSideTw.text = it.selectedCurrency
            // The filter is replaced on each state emission, so the allowed decimal places follow
            // the selected currency's digitsAfterZero.
            etAmount.filters = arrayOf(WithdrawFragment.DecimalDigitsInputFilter(it.digitsAfterZero))
        })

        viewModel.selectedAmount.observe(viewLifecycleOwner, Observer { etAmount.setText(it) })

        viewModel.availableAmount.observe(viewLifecycleOwner, Observer {
            layoutAvailable.visibility = View.VISIBLE
            tvAvailable.text = Formatter.amount(it)
        })

        viewModel.showError.observe(viewLifecycleOwner, Observer {
            // A toast is shown only when the emitted value's once flag is true.
            if (it.once) {
                showToast(R.string.something_wrong_try_later)
            }
        })
        // A null value hides the error, and any other value shows it.
        viewModel.showValidationError.observe(viewLifecycleOwner, Observer { setErrorVisibility(it != null) })

        viewModel.showSuccess.observe(viewLifecycleOwner, Observer {
            it.doOnce {
                // The result is published before the snackbar appears, so a listener on
                // KEY_CONVERTER_RESULT receives the converted-to symbol.
                setFragmentResult(KEY_CONVERTER_RESULT, bundleOf(KEY_CONVERTER_RESULT to it))
                showSnackBar(it)
                etAmount.hideKeyboard()
            }
        })
        // Only ALLOWED and DENIED change the button, and any other state leaves its current
        // enabled state as it is.
        viewModel.apiRightPaymentInformation.observe(viewLifecycleOwner, Observer { paymentStateStatus ->
            if (paymentStateStatus == ApiRightsStateScheduler.State.ALLOWED) {
                btnConvert.isEnabled = true
            } else if (paymentStateStatus == ApiRightsStateScheduler.State.DENIED) {
                btnConvert.isEnabled = false
            }
        })

        setupInitialData()

        // Runs last, after every observer above is registered.
        viewModel.setData(symbol, conversionSymbols)
    }

    private fun setupInitialData() {
        tvConvertTitle.text = getString(R.string.convert_format).format(symbol)
        tvAmountCurrency.text = symbol
        tvAvailableCurrency.text = symbol
        // INVISIBLE keeps the arrow's space in the layout, while GONE would not.
        toDropDown.visibility = if (conversionSymbols.size > 1) View.VISIBLE else View.INVISIBLE
    }

    /**
     * The rate text is always one to one: for BTC and USDT it reads "1 BTC = 1 USDT".
     */
    private fun formatConvertCurrencies(toSymbol: String): String = "1 $symbol = 1 $toSymbol"

    private fun setErrorVisibility(visible: Boolean) {
        tvError.visibility = if (visible) View.VISIBLE else View.GONE
        bgAmount.isSelected = !visible
    }

    private fun openSelectCurrencyDialog(resultListener: (String) -> Unit) {
        val dialog = SelectCurrencyDialog().apply {
            arguments = bundleOf(
                    "KEY_REQUEST_KEY" to KEY_SELECT_CURRENCY,
                    "KEY_BASE_CURRENCY" to symbol,
                    "KEY_CURRENCIES" to conversionSymbols
            )
        }
        // Registering again under the same key replaces the earlier listener, and a result without
        // a selected currency is ignored.
        setFragmentResultListener(KEY_SELECT_CURRENCY) { _, result ->
            result.getString("KEY_SELECTED_CURRENCY")?.let { resultListener(it) }
        }
        dialog.show(requireFragmentManager(), null)
    }

    fun showSnackBar(symbol: String) {
        etAmount.hideKeyboard()
        // The snackbar is shown for 3000 ms, and its empty text is never seen because its views
        // are removed below.
        val snack = Snackbar.make(requireView(), "", 3000)
        val snackLayout = snack.view as Snackbar.SnackbarLayout
        // Padding is removed so the custom layout fills the whole snackbar.
        snackLayout.setPadding(0, 0, 0, 0)
        // Replace the default snackbar content with the custom layout
        snackLayout.removeAllViews()
        val view = LayoutInflater.from(snackLayout.context).inflate(
            R.layout.snackbar_converter,
            null
        )
        view.btn_snackbar.text = getString(R.string.see_symbol_balance, symbol)
        view.btn_snackbar.apply {
            visible()
            setOnClickListener {
                // The snackbar is dismissed before navigating, so it does not stay over the detail
                // screen.
                snack.dismiss()
                val currencyFragment = CurrencyDetailFragment()
                val bundle = Bundle()
                bundle.putString("currency", symbol)
                currencyFragment.arguments = bundle
                Navigation.goForward(currencyFragment)
            }
        }
        snackLayout.apply {
            addView(view)
        }
        // Tapping anywhere else on the snackbar just dismisses it.
        snack.view.setOnClickListener {
            snack.dismiss()
        }
        snack.show()
    }


}
