/*
 * Futures variant of the margin buy/sell screen that reuses the margin layout and logic but takes
 * its view model from the futures registration.
 */
package mob.exchange.tech.conn.ui.fragments.trades.buy_sell.margin

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.di.BuySellViewModelTag
import mob.exchange.tech.conn.ui.fragments.trades.buy_sell.BuySellViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

/**
 * Fragment for Futures Buy/Sell.
 */
class FuturesBuySellFragment : MarginBuySellFragment(R.layout.fragment_buy_sell_margin) {
    /**
     * The Koin qualifier picks the BuySellViewModel registered under the FUTURES tag.
     */
    override val viewModel: BuySellViewModel by viewModel(
        qualifier = named(BuySellViewModelTag.FUTURES.value),
    )
}
