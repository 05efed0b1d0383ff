/*
 * Covers the symbol detail screen reached from the markets list, first for XRPETH, a pair listed
 * with no trades, then for BTC on the USDT tab. openDetail walks the markets tab, the spot page,
 * the chosen tab page and a search down to one row, and returns the portrait child of the detail
 * fragment. For the empty pair the test checks empty candles and trades, the buy shortcut and
 * back. For BTC it waits for the candles, order book and trades, then turns on MA and RSI in the
 * indicators dialog and checks the MA against the candles. It switches to hourly candles, shows
 * depth, line and candles again, and ends by recreating the activity in landscape.
 */
package mob.exchange.tech.conn.jobs

import android.content.pm.ActivityInfo
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.github.mikephil.charting.data.CombinedData
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.pub.PublicData
import mob.exchange.tech.conn.domain.common.markets.marketsTabs
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.charts.charts.DepthChart
import mob.exchange.tech.conn.ui.fragments.charts.indicator.IndicatorsDialog
import mob.exchange.tech.conn.ui.fragments.charts.orderbook.DetailOrderbook
import mob.exchange.tech.conn.ui.fragments.charts.symboldetail.SymbolDetailFragment
import mob.exchange.tech.conn.ui.fragments.charts.symboldetail.SymbolDetailFragmentHorizontal
import mob.exchange.tech.conn.ui.fragments.charts.symboldetail.SymbolDetailFragmentPortrait
import mob.exchange.tech.conn.ui.fragments.charts.time_and_sales.DetailMarketTrades
import mob.exchange.tech.conn.ui.fragments.markets.MarketWrapperFragment
import mob.exchange.tech.conn.ui.fragments.trades.TradesFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@Config(qualifiers = "w411dp-h891dp")
class SymbolDetailJobTest : AppTest() {

    /** Markets tab → spot → the [tab] list → the row of [base] → the symbol detail screen (portrait). */
    private fun openDetail(tab: String, base: String): SymbolDetailFragmentPortrait {
        // The larger limit covers app start-up before the markets tab is tapped.
        waitUntil(60) { view<View>(R.id.bottom_nav)?.visibility == View.VISIBLE }
        tap(view(R.id.markets_menu_item)!!)
        waitUntil { Navigation.getCurrentFragment() is MarketWrapperFragment }
        val wrapper = Navigation.getCurrentFragment() as MarketWrapperFragment
        val exchange = wrapper.requireView().findViewById<ViewPager>(R.id.vpExchange).apply { currentItem = 0 } // spot
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // pages, so each page is found by that tag rather than through the adapter.
        waitUntil { wrapper.childFragmentManager.findFragmentByTag("android:switcher:${exchange.id}:0")?.isResumed == true }
        val marketsFragment = wrapper.childFragmentManager.findFragmentByTag("android:switcher:${exchange.id}:0")!!
        val markets = marketsFragment.requireView()
        val pager = markets.findViewById<ViewPager>(R.id.vp_markets)
        // The page index follows the order of marketsTabs, matched by visible name; a name missing
        // from it gives -1.
        val index = marketsTabs.indexOfFirst { it.visibleName == tab }
        pager.currentItem = index
        // The pager's own page (the adapter's list may hold a copy made again on return).
        waitUntil { marketsFragment.childFragmentManager.findFragmentByTag("android:switcher:${pager.id}:$index")?.view != null }
        // The page is looked up by the same switcher tag, with the pager's id and the index found
        // above.
        val list = marketsFragment.childFragmentManager.findFragmentByTag("android:switcher:${pager.id}:$index")!!
        val rv = list.requireView().findViewById<RecyclerView>(R.id.rv_markets_tab)
        // The base is typed in lower case; the next wait expects the filter to leave exactly one
        // row.
        markets.findViewById<EditText>(R.id.et_search).setText(base.lowercase())
        waitUntil(30) { rv.childCount == 1 }
        tap(rv.getChildAt(0))
        waitUntil { Navigation.getCurrentFragment() is SymbolDetailFragment }
        val root = Navigation.getCurrentFragment() as SymbolDetailFragment
        // The detail fragment hosts its portrait or landscape variant as its first child; the test
        // waits for the portrait one.
        waitUntil { root.childFragmentManager.fragments.firstOrNull() is SymbolDetailFragmentPortrait }
        return root.childFragmentManager.fragments.first() as SymbolDetailFragmentPortrait
    }

    @Test
    fun `symbol detail shows candles with indicators, time frames, depth, order book, time and sales and turns landscape, a pair with no trades shows empty lists`() {
        // Mistake: a pair listed but not traded yet gets empty snapshots; its chart and time and sales stay empty.
        val fresh = openDetail("ETH", "XRP")
        // A null from either provider means the snapshot has not arrived; once both are non-null,
        // empty lists count as loaded.
        waitUntil(30) { PublicData.tradesProvider.getTrades("XRPETH") != null && PublicData.candlesProvider.getCandles("XRPETH", "D1") != null }
        val freshBook = fresh.childFragmentManager.fragments.filterIsInstance<DetailOrderbook>().first()
        // The order book still fills for the untraded pair, so asks appearing mark the screen as
        // loaded.
        waitUntil(30) { freshBook.askAdapter.itemCount > 0 }
        waitUntil { fresh.candlesChart.topChart?.visibility == View.VISIBLE } // the chart has taken its (empty) candles
        // The chart is shown but holds no candle entries.
        assertEquals(0, fresh.candlesChart.getDataSetSize())
        val freshTrades = fresh.childFragmentManager.fragments.filterIsInstance<DetailMarketTrades>().first()
        assertEquals(0, freshTrades.requireView().findViewById<RecyclerView>(R.id.trades_detail_recycler).adapter!!.itemCount)
        // Buy opens the pair's trading screen; the markets tab still holds the detail, and back leaves it.
        tap(fresh.requireView().findViewById(R.id.detail_symbol_buy))
        // Buy leaves the detail for the pair's trading screen.
        waitUntil { Navigation.getCurrentFragment() is TradesFragment }
        tap(view(R.id.markets_menu_item)!!)
        // isShown on the same fresh instance proves the markets tab brought back the very detail
        // fragment left earlier.
        waitUntil { Navigation.getCurrentFragment() is SymbolDetailFragment && fresh.requireView().isShown }
        // Back closes the detail before the second openDetail starts again from the markets list.
        tap(fresh.requireView().findViewById(R.id.detail_symbol_back))

        val detail = openDetail("USDT", "BTC")
        val chart = detail.candlesChart
        // More than 100 candles is taken as the full history being loaded.
        waitUntil(30) { chart.getDataSetSize() > 100 }
        val book = detail.childFragmentManager.fragments.filterIsInstance<DetailOrderbook>().first()
        waitUntil(30) { book.askAdapter.itemCount > 0 && book.bidAdapter.itemCount > 0 }
        val trades = detail.childFragmentManager.fragments.filterIsInstance<DetailMarketTrades>().first()
        waitUntil(30) { trades.requireView().findViewById<RecyclerView>(R.id.trades_detail_recycler).adapter!!.itemCount > 0 }

        // Indicators: MA (top) and RSI (bottom) ticked in the dialog.
        tap(detail.requireView().findViewById(R.id.btn_chart_settings_indicatiors))
        // The dialog fragment is added before its view exists, so the wait checks for the view.
        waitUntil { detail.childFragmentManager.fragments.any { it is IndicatorsDialog && it.view != null } }
        val dialog = detail.childFragmentManager.fragments.filterIsInstance<IndicatorsDialog>().first()
        val rows = dialog.requireView().findViewById<RecyclerView>(R.id.rv_indicators)
        // A RecyclerView binds holders only for rows on screen, so each position is scrolled to
        // and its holder awaited before its select button is tapped.
        for (position in listOf(1, 7)) { // 1: MA, 7: RSI
            rows.scrollToPosition(position)
            waitUntil { rows.findViewHolderForAdapterPosition(position) != null }
            tap(rows.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.btn_select))
        }
        tap(dialog.requireView().findViewById(R.id.btn_close))
        // The indicators are read only once the dialog has left the child manager.
        waitUntil { detail.childFragmentManager.fragments.none { it is IndicatorsDialog } }
        val top = chart.topChart!!.data as CombinedData
        val candles = top.candleData.dataSets.first().values
        // Datasets are found by label, so their order in the line data does not matter.
        val ma = top.lineData.dataSets.first { it.label == "MA" }.values
        // The default MA: the opens of 9 candles, up to its own.
        assertEquals(candles.size - 8, ma.size)
        // The last MA point must equal the mean of the last 9 opens, within a tolerance of 1e-5 of
        // the last open; an open of 30000 allows 0.3.
        assertEquals(candles.takeLast(9).map { it.open }.average(), ma.last().y.toDouble(), candles.last().open * 1e-5)
        val rsi = (chart.bottomChart!!.data as CombinedData).lineData.dataSets.first { it.label == "RSI" }.values
        // RSI lies in 0..100 by definition, and more than 100 points shows it spans the loaded
        // history.
        assertTrue(rsi.size > 100 && rsi.all { it.y in 0f..100f })

        // Time frame: one hour candles.
        tap(detail.requireView().findViewById(R.id.btn_chart_settings_period))
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The period picker is a plain dialog, so its touchable views are searched for the
        // TextView reading "H1".
        val periods = ShadowDialog.getLatestDialog().window!!.decorView
        tap(periods.touchables.first { (it as? TextView)?.text == "H1" })
        waitUntil(30) {
            val c = (chart.topChart!!.data as? CombinedData)?.candleData?.dataSets?.firstOrNull()?.values.orEmpty()
            // Each candle entry carries its time as a Long in data; neighbours 3,600,000 ms apart
            // means one-hour candles have replaced the daily ones.
            c.size > 100 && c[1].data as Long - c[0].data as Long == 3_600_000L
        }

        // Depth chart from the order book, the line, then back to candles.
        tap(detail.requireView().findViewById(R.id.btn_chart_settings_depth))
        // The depth chart is a child fragment; entries in its data show it was built from the
        // order book.
        waitUntil(30) { detail.childFragmentManager.fragments.filterIsInstance<DepthChart>().any { it.isResumed && it.chartData.entryCount > 0 } }
        tap(detail.requireView().findViewById(R.id.btn_chart_settings_line))
        // Line and back to candles are only tapped; no state of theirs is checked.
        tap(detail.requireView().findViewById(R.id.btn_chart_settings_candles))

        // Full screen asks for landscape; the turned device shows the landscape detail with its own chart.
        tap(detail.requireView().findViewById(R.id.btn_chart_settings_fullscreen))
        // The button only asks for landscape. Robolectric does not turn the device by itself, so
        // the test adds the "+land" qualifier and recreates the activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        RuntimeEnvironment.setQualifiers("+land")
        activity.recreate()
        // After the recreation the detail's first child must be the landscape variant, resumed.
        waitUntil { ((Navigation.getCurrentFragment() as? SymbolDetailFragment)?.childFragmentManager?.fragments?.firstOrNull() as? SymbolDetailFragmentHorizontal)?.isResumed == true }
        val landscape = (Navigation.getCurrentFragment() as SymbolDetailFragment).childFragmentManager.fragments.first() as SymbolDetailFragmentHorizontal
        // The landscape screen loads its own chart, so its candles are awaited separately.
        waitUntil(30) { landscape.candlesChart.getDataSetSize() > 100 }
    }
}
