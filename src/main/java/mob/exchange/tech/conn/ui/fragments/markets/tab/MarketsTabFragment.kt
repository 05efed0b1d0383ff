/*
 * Shows one market tab's symbol list inside a parent MarketsFragment, whose view model supplies
 * tickers and favorites by tab name. The two observers push data into MarketSymbolsAdapter and
 * toggle the progress bar, list and no-favorites views. When the view model reports a changed
 * sort, ChangeSortRunnable hides the list behind the progress bar, then scrolls to the top and
 * shows it again after a delay. onPause cancels that pending step, and clicks are passed to the
 * parent fragment or the view model.
 */
package mob.exchange.tech.conn.ui.fragments.markets.tab

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import kotlinx.android.synthetic.main.fragment_markets_tab.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.common.markets.FavoriteTab
import mob.exchange.tech.conn.domain.common.markets.MarketTab
import mob.exchange.tech.conn.domain.models.MarketSymbol
import mob.exchange.tech.conn.navigation.listeners.VisibilityListener
import mob.exchange.tech.conn.ui.fragments.markets.MarketsFragment
import mob.exchange.tech.conn.ui.fragments.markets.MarketsViewModel
import mob.exchange.tech.conn.ui.fragments.markets.SymbolClickListener
import mob.exchange.tech.conn.ui.fragments.markets.adapter.MarketSymbolsAdapter
import mob.exchange.tech.conn.ui.fragments.markets.adapter.clicklisteners.MarketSymbolsClickListener
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.isVisible
import mob.exchange.tech.conn.utils.extensions.visible

class MarketsTabFragment : Fragment(R.layout.fragment_markets_tab), VisibilityListener, MarketSymbolsClickListener {

    companion object {
        private const val CHANGE_SORT_DELAY = 500L

        private const val MARKETS_TAB_NAME_KEY = "marketsTabName"
        /**
         * Only the visible name goes into the arguments, so tabName is rebuilt from the Bundle
         * after the fragment is recreated.
         */
        fun getInstance(marketsTab: MarketTab): MarketsTabFragment {
            val fragment = MarketsTabFragment()
            val args = Bundle()
            args.putString(MARKETS_TAB_NAME_KEY, marketsTab.visibleName)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The parent fragment must be a MarketsFragment, or this cast fails on first access.
     */
    private val viewModel: MarketsViewModel? by lazy {
        (parentFragment as MarketsFragment).viewModel
    }

    private val tabName: String by lazy {
        // Falls back to "BTC" when the fragment was created without arguments.
        arguments?.getString(MARKETS_TAB_NAME_KEY)
                ?: "BTC"
    }

    private val marketAdapter by lazy {
        MarketSymbolsAdapter(this)
    }

    private val changeSortRunnable = ChangeSortRunnable()

    //observe trading pairs
    private val marketsObserver = Observer<List<MarketSymbol>> {
        // The progress bar is only visible until the first list arrives, and after that while a
        // sort change is pending.
        if (pb_markets_tab.isVisible()) {
            pb_markets_tab.gone()
            rv_markets_tab.visible()
        }
        val sortIsChanged: Boolean = viewModel?.tabSortIsChanged(tabName) ?: false
        // Only an empty Favorites tab shows the placeholder, and every other case hides it.
        if (it.isEmpty() && tabName == FavoriteTab.visibleName) {
            container_no_favorites?.visible()
        } else {
            container_no_favorites?.gone()
        }
        marketAdapter.setSymbols(it)
        // A sort change on an empty list skips the delay, so the list stays visible.
        if (sortIsChanged && it.isNotEmpty()) {
            changeSortRunnable.applySortState(CHANGE_SORT_DELAY)
        }
    }

    //observe favorites trading pairs
    private val favoritesObserver = Observer<List<Pair<String, Boolean>>?> {
        it?.let {
            marketAdapter.setFavorites(it)
        }
    }

    private val parentMarket: SymbolClickListener?
        get() = parentFragment as? SymbolClickListener

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        rv_markets_tab.run {
            adapter = marketAdapter
            setHasFixedSize(true)
            itemAnimator = null //for NOT blinking of recyclerview
            addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL).apply {
                ContextCompat.getDrawable(requireContext(), R.drawable.divider)?.let { setDrawable(it) }
            })
        }
        // Both the view model and the ticker LiveData for this tab must be non-null at this point.
        viewModel!!.getTickers(tabName)!!.observe(this, marketsObserver)

        viewModel?.favorites?.observe(viewLifecycleOwner, favoritesObserver)
    }

    override fun onPause() {
        super.onPause()
        // Stops a pending sort step and restores the list, so a paused tab is not left showing the
        // spinner.
        changeSortRunnable.cancelExecute()
    }

    override fun onSymbolClicked(symbol: MarketSymbol) {
        parentMarket?.onSymbolClicked(symbol)
    }

    override fun onFavoriteClicked(symbol: MarketSymbol) {
        viewModel?.onFavoriteClicked(symbol.id)
    }

    override fun onVisibilityChanged(visible: Boolean) {
    }

    /**
     * Runs on the main looper, and each step checks the synthetic views for null because they are
     * gone once the view is destroyed.
     */
    inner class ChangeSortRunnable : Runnable {

        private val changeSortHandler: Handler = Handler(Looper.getMainLooper())

        override fun run() {
            rv_markets_tab?.scrollToPosition(0)

            if ((pb_markets_tab != null && pb_markets_tab.isVisible())) {
                pb_markets_tab?.gone()
                rv_markets_tab?.visible()
            }
        }

        fun applySortState(delay: Long) {
            pb_markets_tab?.visible()
            rv_markets_tab?.gone()
            // Dropping the earlier post makes repeated sort changes restart the wait. For example,
            // updates at 0 ms and 300 ms lead to a single run at 800 ms.
            changeSortHandler.removeCallbacks(this)
            changeSortHandler.postDelayed(this, delay)
        }

        fun cancelExecute() {
            if ((pb_markets_tab != null && pb_markets_tab.isVisible())) {
                pb_markets_tab?.gone()
                rv_markets_tab?.visible()
            }
            changeSortHandler.removeCallbacks(this)
        }
    }
}
