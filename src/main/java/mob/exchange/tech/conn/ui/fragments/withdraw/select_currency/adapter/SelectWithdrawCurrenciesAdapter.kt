/*
 * Holds the withdrawable currencies of a main and a trading account and turns them into the flat
 * row list of a DelegateAdapter, whose four delegates draw currency rows, section headers, the
 * trading hint and not-found rows. setItems and setFilter each clear the shared adapterItems, let
 * updateMainCurrency and then updateTradingCurrency append their sections, and end by passing the
 * list to adapter.update, so the main section always comes before the trading one.
 */
package mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter

import android.content.Context

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.WithdrawCurrency
import mob.exchange.tech.conn.ui.adapters.delagates.DelegateAdapter
import mob.exchange.tech.conn.ui.adapters.delagates.DelegateItem
import mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter.delegates.WithdrawCurrencyDelegate
import mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter.delegates.WithdrawCurrencyHeaderDelegate
import mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter.delegates.WithdrawEmptySearchResultDelegate
import mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter.delegates.WithdrawTradingHintDelegate
import mob.exchange.tech.conn.utils.Formatter

class SelectWithdrawCurrenciesAdapter(
    context: Context,
    isShowDerivatives: Boolean,
    private val withdrawListener: WithdrawClickListener,
) {

    private val adapter: DelegateAdapter = DelegateAdapter()
    /**
     * Rows handed to the adapter; rebuilt from empty on every setItems or setFilter call and
     * filled only by appending.
     */
    private val adapterItems: ArrayList<DelegateItem> = ArrayList()

    private val mainCurrencies: ArrayList<WithdrawCurrencyItem> = java.util.ArrayList()
    private val mainCurrenciesFiltered: ArrayList<WithdrawCurrencyItem> = java.util.ArrayList()
    private val mainHeader: WithdrawHeader
    private val mainEmptySearchElement: WithdrawEmptySearchResult

    private val tradingCurrencies: ArrayList<WithdrawCurrencyItem> = java.util.ArrayList()
    private val tradingCurrenciesFiltered: ArrayList<WithdrawCurrencyItem> = java.util.ArrayList()
    private val tradingHeader: WithdrawHeader
    private val tradingEmptySearchElement: WithdrawEmptySearchResult

    /**
     * Not-found rows are single instances made once; their text is overwritten with the current
     * query each time they are shown.
     */
    private val emptySearchElement: WithdrawEmptySearchResult
    private var tradingHint: WithdrawTradingHint

    private val withdrawNotFound: String
    private val withdrawMainNotFound: String
    private val withdrawTradingNotFound: String

    init {
        adapter.addDelegate(WithdrawCurrencyDelegate(withdrawListener))
        adapter.addDelegate(WithdrawCurrencyHeaderDelegate())
        adapter.addDelegate(WithdrawTradingHintDelegate())
        adapter.addDelegate(WithdrawEmptySearchResultDelegate())

        mainHeader =
            WithdrawHeader(context.getString(R.string.main_account), context.getString(R.string.withdraw_main_account_description))
        mainEmptySearchElement = WithdrawEmptySearchResult("")

        tradingHeader = if (isShowDerivatives) WithdrawHeader(context.getString(R.string.derivatives_account), null) else WithdrawHeader(context.getString(R.string.trading_account), null)
        tradingEmptySearchElement = WithdrawEmptySearchResult("")

        emptySearchElement = WithdrawEmptySearchResult("")

        tradingHint = WithdrawTradingHint(isShowDerivatives)

        withdrawNotFound = context.getString(R.string.withdraw_currency_not_found)
        withdrawMainNotFound = context.getString(R.string.withdraw_main_currency_not_found)
        withdrawTradingNotFound = context.getString(R.string.withdraw_trading_currency_not_found)
    }

    fun getAdapter():DelegateAdapter = adapter

    /**
     * Main entries are wrapped with isMain true and trading entries with false, so a row knows its
     * account; both sections are then rebuilt with no filter.
     */
    fun setItems(main: List<WithdrawCurrency>, trading: List<WithdrawCurrency>) {
        adapterItems.clear()
        mainCurrencies.clear()
        tradingCurrencies.clear()

        mainCurrencies.addAll(main.map { WithdrawCurrencyItem(it, true) })
        tradingCurrencies.addAll(trading.map { WithdrawCurrencyItem(it, false) })

        updateMainCurrency(mainCurrencies)
        updateTradingCurrency(tradingCurrencies)

        adapter.update(adapterItems)
    }

    /**
     * The raw filter decides whether to search, while matching uses the value from
     * Formatter.trimToUsd; a currency matches when that value occurs, ignoring case, in its short
     * or full name.
     */
    fun setFilter(filter: String) {
        val filterTrimmed = Formatter.trimToUsd(filter)
        adapterItems.clear()
        if (filter.isNotEmpty()) {
            val mainFiltered = mainCurrencies.filter { it.currency.shortName.contains(filterTrimmed, ignoreCase = true) || it.currency.fullName.contains(filterTrimmed, ignoreCase = true) }
            val tradingFiltered = tradingCurrencies.filter { it.currency.shortName.contains(filterTrimmed, ignoreCase = true) || it.currency.fullName.contains(filterTrimmed, ignoreCase = true) }
            // With no match in either account, one combined not-found row replaces both sections,
            // so main BTC, ETH and trading USDT with a filter matching none of them show only that
            // row.
            if (mainFiltered.isEmpty() && tradingFiltered.isEmpty()) {
                mainCurrenciesFiltered.clear()
                tradingCurrenciesFiltered.clear()

                emptySearchElement.text = withdrawNotFound.format(filterTrimmed)
                adapterItems.add(emptySearchElement)
            } else {
                // An account with no currencies at all gets no section here; for an empty trading
                // account only the hint is added, so main BTC, ETH, empty trading and a filter
                // matching BTC give header, BTC, hint.
                if (mainCurrencies.isNotEmpty()) updateMainCurrency(mainFiltered, filterTrimmed)
                if (tradingCurrencies.isNotEmpty()) updateTradingCurrency(tradingFiltered, filterTrimmed) else adapterItems.add(tradingHint)
            }
        } else {
            updateMainCurrency(mainCurrencies)
            updateTradingCurrency(tradingCurrencies)
        }

        adapter.update(adapterItems)
    }

    /**
     * A non-empty list adds the header and its rows; an empty list adds nothing when the filter is
     * blank, and otherwise adds the header plus a not-found row holding the query.
     */
    private fun updateMainCurrency(main: List<WithdrawCurrencyItem>, filter: String = "") {
        mainCurrenciesFiltered.clear()
        if (main.isNotEmpty()) {
            mainCurrenciesFiltered.addAll(main)
            adapterItems.add(mainHeader)
            adapterItems.addAll(mainCurrenciesFiltered)
        } else if (!filter.isBlank()) {
            adapterItems.add(mainHeader)
            mainEmptySearchElement.text = withdrawMainNotFound.format(filter)
            adapterItems.add(mainEmptySearchElement)
        }
    }

    private fun updateTradingCurrency(trading: List<WithdrawCurrencyItem>, filter: String = "") {
        tradingCurrenciesFiltered.clear()
        // Added first, so the hint appears even when the trading list is empty and the filter
        // blank.
        adapterItems.add(tradingHint)
        if (trading.isNotEmpty()) {
            tradingCurrenciesFiltered.addAll(trading)
            adapterItems.add(tradingHeader)
            adapterItems.addAll(tradingCurrenciesFiltered)
        } else if (!filter.isBlank()) {
            adapterItems.add(tradingHeader)
            tradingEmptySearchElement.text = withdrawTradingNotFound.format(filter)
            adapterItems.add(tradingEmptySearchElement)
        }
    }
}
