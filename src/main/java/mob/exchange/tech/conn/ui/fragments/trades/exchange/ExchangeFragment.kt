/*
 * Hosts the spot exchange screen: a header with back-to-chart, search and favorite buttons, plus a
 * two-page pager holding the main trading page and the time-and-sales page. onCreate reads the
 * symbol id and buy side from arguments before the view exists. The pager adapter then copies both
 * values into each child page's arguments. Visibility, network and scroll events are forwarded to
 * the matching child fragments found in childFragmentManager. The favorite icon is kept in step
 * with stored settings through cache observers tied to the view lifecycle.
 */
package mob.exchange.tech.conn.ui.fragments.trades.exchange

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import fr.castorflex.android.verticalviewpager.VerticalViewPager
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.fragment_exchange_old.view.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.rest.dto.SymbolResponse
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.domain.models.SymbolDTO
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.charts.symboldetail.SymbolDetailFragment
import mob.exchange.tech.conn.ui.fragments.markets.MarketsFragment
import mob.exchange.tech.conn.ui.fragments.markets.MarketsRouter
import mob.exchange.tech.conn.ui.fragments.trades.exchange.main.ExchangeMainFragment
import mob.exchange.tech.conn.ui.fragments.trades.exchange.time.ExchangeTimeAndSalesFragment
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.hideKeyboard

class ExchangeFragment : BaseFragmentNavigation() {
    /**
     * Stays false only when there are no arguments; with arguments but no side key, onCreate sets
     * it to true.
     */
    private var isBuySide = false
    private var currency = "BTCUSDT"
    /**
     * Looked up once at construction for the default symbol, then looked up again in onCreate for
     * the symbol from arguments.
     */
    private var symbol: SymbolResponse? = RXCache.getSymbol(currency)
    private var compositeDisposable = CompositeDisposable()
    /**
     * Created lazily and reused, so repeated errors update one toast instead of queuing several.
     */
    private val errorToast: Toast by lazy { Toast.makeText(context, "", Toast.LENGTH_LONG) }

    companion object {
        private const val BUY_OPERATION_KEY = "buyOperationKey"

        /**
         * The symbol key is the literal "symbol", which onCreate reads back.
         */
        fun getInstance(symbolId: String, isBuy: Boolean): ExchangeFragment {
            return ExchangeFragment().apply {
                arguments = Bundle().apply {
                    putString("symbol", symbolId)
                    putBoolean(BUY_OPERATION_KEY, isBuy)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When arguments are null, the default symbol and a sell side remain.
        arguments?.run {
            currency = getString("symbol", "BTCUSDT")
            symbol = RXCache.getSymbol(currency)
            isBuySide = getBoolean(BUY_OPERATION_KEY, true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_exchange_old, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setBottomNavigationVisibility(true)
        requireView().btn_back_exchange?.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeBackToChartClicked)
            // The chart screen receives the current symbol and this screen's name as its parent.
            val fragment = SymbolDetailFragment().apply {
                arguments = Bundle().apply {
                    putString("symbol", currency)
                    putString("parent", "ExchangeFragment")
                }
            }
            hideKeyboard()
            Navigation.goForward(fragment)
        }

        requireView().btn_search_exchange.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeSearchClicked)
            AnalyticsManager.sendEvent(AnalyticsManager.Event.SearchClickedAction, AnalyticsManager.Params.EXCHANGE.value)

            // Replaces this screen with the market list, which returns to the spot exchange when a
            // symbol is picked.
            Navigation.replaceMyself(MarketsFragment.getInstance(
                goTo = MarketsRouter.TargetScreen.ExchangeSpot,
                isFutures = false,
            ))
        }

        // Shows base and quote names joined by a slash, for example "BTC" and "USDT" give
        // "BTC/USDT". If the symbol is not in the cache, the text is null.
        requireView().btn_search_exchange.text =
            symbol?.let { it.baseCurrencyName + "/" + it.quoteCurrencyName }
        initBtnFavorite()
        initViewPager()
    }

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        // Events are passed on only while resumed, and only the main trading page receives them.
        if (isResumed) {
            childFragmentManager.fragments.forEach {
                if (it is ExchangeMainFragment)
                    it.onVisibilityChanged(visible)
            }
        }
    }

    override fun onNetworkChanged(connected: Boolean) {
        // Unlike visibility, network changes go to every child that is a BaseFragmentNavigation.
        if (isResumed)
            childFragmentManager.fragments.forEach {
                if (it is BaseFragmentNavigation)
                    it.onNetworkChanged(connected)
            }
    }

    private fun initBtnFavorite() {
        // A click toggles the stored favorite flag and sets the icon at once, without waiting for
        // the observers.
        requireView().btn_favorite_exchange.setOnClickListener {
            if (Settings.isFavorite(currency)) {
                Settings.removeFromFavorites(currency)
                requireView().btn_favorite_exchange.setImageResource(R.drawable.ic_favorite_false)
            } else {
                Settings.addToFavorites(currency)
                requireView().btn_favorite_exchange.setImageResource(R.drawable.ic_favorite_true)
            }
        }
        // Ignores the emitted list and re-reads Settings for this symbol, so favorite changes made
        // elsewhere also refresh the icon.
        val favObserver: (List<SymbolDTO>) -> Unit =
            {
                if (Settings.isFavorite(currency))
                    requireView().btn_favorite_exchange.setImageResource(R.drawable.ic_favorite_true)
                else
                    requireView().btn_favorite_exchange.setImageResource(R.drawable.ic_favorite_false)
            }
        // Both spot and futures favorite lists are observed, and either one re-runs the same
        // check. Binding to viewLifecycleOwner stops the updates when the view is destroyed.
        RXCache.getFavorites().observe(this.viewLifecycleOwner, favObserver)
        RXCache.getFuturesFavorites().observe(this.viewLifecycleOwner, favObserver)
    }

    private fun initViewPager() {
        // Converts 40dp to pixels; at a density of 2.0 this gives 80 px.
        val defaultHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            40F, resources.displayMetrics
        ).toInt()

        requireView().vp_exchange.adapter =
            ExchangePagerAdapter(childFragmentManager, currency, isBuySide)
        // A negative page margin makes neighbouring pages overlap by defaultHeight pixels.
        requireView().vp_exchange.pageMargin = -defaultHeight

        requireView().vp_exchange.setOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // Finds the time-and-sales page among the child fragments. Its arrow points up on page
            // 0 and down on any other page. If that page has not been created yet, nothing
            // happens.
            override fun onPageSelected(position: Int) {
                var exchangeTimeAndSalesFragment: Fragment? = null
                childFragmentManager.fragments.forEach {
                    if (it is ExchangeTimeAndSalesFragment) {
                        exchangeTimeAndSalesFragment = it
                    }
                }
                if(position == 0)
                    (exchangeTimeAndSalesFragment as? ExchangeTimeAndSalesFragment)?.rotateArrowUp()
                else
                    (exchangeTimeAndSalesFragment as? ExchangeTimeAndSalesFragment)?.rotateArrowDown()

            }
        })
    }

    /**
     * Position 0 gives the main trading page and any other position gives time and sales. Both
     * receive the symbol under "currency" and the side under "side".
     */
    class ExchangePagerAdapter
        (fm: FragmentManager, private val currency: String, private val isBuy: Boolean) : FragmentPagerAdapter(fm) {

        // FragmentPagerAdapter calls this only for pages it has not created yet, so the arguments
        // are set once per page.
        override fun getItem(position: Int): Fragment {
            val fragment = if (position == 0)
                ExchangeMainFragment()
            else
                ExchangeTimeAndSalesFragment()

            fragment.arguments =
                Bundle().apply {
                    putString("currency", currency)
                    putBoolean("side", isBuy)
                }
            return fragment
        }

        override fun getCount(): Int {
            return 2
        }
    }

    private fun toastUploadError() {
        errorToast.setText(getString(R.string.cannot_upload))
        errorToast.show()
    }

    override fun onDestroyView() {
        // Disposes the subscriptions before the view is torn down, and the CompositeDisposable
        // cannot be reused after this.
        compositeDisposable.dispose()

        super.onDestroyView()
    }

    fun openTimeAndSales() {
        // Toggles between the two pages: from 0 it moves to 1, and from 1 it moves back to 0.
        val nextPosition = if (requireView().vp_exchange.currentItem == 0) 1 else 0
        requireView().vp_exchange.setCurrentItem(nextPosition, true)
    }

    /**
     * Forwards the time-and-sales scroll state to the main trading page only.
     */
    fun timesAndSalesScroll(isScrolling: Boolean) {
        childFragmentManager.fragments.forEach {
            if (it is ExchangeMainFragment)
                it.timesAndSalesScroll(isScrolling)
        }
    }

}
