/*
 * Checks the history screen's withdraw and transfer tabs against one withdrawal and one transfer
 * created straight through App.api before the UI opens. It then exercises search, a date filter
 * that leaves every tab empty, and the filter reset. Tabs are selected by index in the TabLayout's
 * strip. Their fragments are found by exact class in the history fragment's child manager. The
 * local helpers query views anew on every call, so they always read the current tab views.
 */
package mob.exchange.tech.conn.jobs

import android.view.View
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import android.view.ViewGroup
import com.google.android.material.tabs.TabLayout
import mob.exchange.tech.conn.ui.views.HistorySearchView
import kotlinx.coroutines.runBlocking
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.App
import mob.exchange.tech.conn.ui.fragments.account.AccountFragment
import mob.exchange.tech.conn.ui.fragments.history.DepositHistoryTabFragment
import mob.exchange.tech.conn.ui.fragments.history.HistoryFragment
import mob.exchange.tech.conn.ui.fragments.history.TransferHistoryTabFragment
import mob.exchange.tech.conn.ui.fragments.history.WithdrawHistoryTabFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.math.BigDecimal

/**
 * Phone-sized configuration so the history screen lays out at phone size.
 */
@Config(qualifiers = "w411dp-h891dp")
class HistoryJobTest : AppTest() {

    @Test
    fun `history lists withdrawals and transfers with their status, a filter matching nothing shows the empty state`() {
        logIn()
        // A withdrawal and a transfer made through the app's own API, as the withdraw and transfer screens send them.
        App.api.withdrawRx("BTC", 0.01, "bc1qxy2kgdygjrsqtzq2n0yrf2493p83kkfjhx0wlh", null, null).blockingFirst()
        // blockingFirst and runBlocking both wait for their calls to finish, so both records exist
        // on the server before the history screen loads.
        runBlocking { App.api.transfer("BTC", BigDecimal("0.1"), "wallet", "spot") }

        tap(view(R.id.account_menu_item)!!)
        waitUntil { Navigation.getCurrentFragment() is AccountFragment }
        // The tap is retried inside the wait on every check until HistoryFragment becomes current,
        // since the history button may not be attached when the account screen first appears.
        waitUntil { Navigation.getCurrentFragment()?.view?.findViewById<View>(R.id.history)?.let(::tap); Navigation.getCurrentFragment() is HistoryFragment }
        val history = Navigation.getCurrentFragment() as HistoryFragment
        // Matches javaClass exactly, not subclasses; first throws if that tab's fragment has not
        // been created yet.
        fun tab(type: Class<*>) = history.childFragmentManager.fragments.first { it.javaClass == type }.requireView()
        // itemCount counts every adapter item, including rows not laid out on screen.
        fun rows(type: Class<*>) = tab(type).findViewById<RecyclerView>(R.id.markets_tab_recycler).adapter!!.itemCount
        fun empty(type: Class<*>) = tab(type).findViewById<View>(R.id.no_history).visibility == View.VISIBLE
        // The TabLayout's first child is the strip holding one view per tab; index 0 is deposits,
        // 1 withdrawals and 2 transfers, as the checks below rely on.
        fun tabAt(i: Int) = (history.requireView().findViewById<TabLayout>(R.id.markets_tab_layout).getChildAt(0) as ViewGroup).getChildAt(i)
        // The deposit tab, shown first, has no records; the longer wait also covers the screen's
        // first load.
        waitUntil(30) { empty(DepositHistoryTabFragment::class.java) }
        tap(tabAt(1))
        waitUntil { rows(WithdrawHistoryTabFragment::class.java) == 1 }
        // The 0.01 BTC withdrawal is listed as -0.0095.
        assertTrue(texts(tab(WithdrawHistoryTabFragment::class.java)).containsAll(listOf("BTC", "-0.0095", "Confirmed")))
        tap(tabAt(2))
        waitUntil { rows(TransferHistoryTabFragment::class.java) == 1 }
        assertTrue(texts(tab(TransferHistoryTabFragment::class.java)).containsAll(listOf("BTC", "0.1", "Confirmed")))

        // Searching BTC keeps its row; the search's back arrow leaves it.
        tap(history.requireView().findViewById(R.id.search_btn_history))
        val search = history.requireView().findViewById<HistorySearchView>(R.id.csv_history_search)
        // Setting the text filters the tab that is showing, here transfers; the BTC row survives
        // the filter.
        search.text = "BTC"
        waitUntil { search.isShown && rows(TransferHistoryTabFragment::class.java) == 1 }
        tap(search.findViewById(R.id.btn_left))

        // The mistake: yesterday holds nothing, so every tab shows its empty state.
        tap(history.requireView().findViewById(R.id.btn_filter_history))
        val filter = ShadowDialog.getLatestDialog()
        // The dialog is tapped only once its window has been laid out.
        waitUntil { filter.window!!.decorView.height > 0 }
        // Child index 2 selects the date option by position, so reordering the group's buttons
        // changes what the test picks.
        tap(filter.findViewById<RadioGroup>(R.id.rgFilterDate).getChildAt(2))
        tap(filter.findViewById(R.id.btnFilterApply))
        waitUntil { empty(WithdrawHistoryTabFragment::class.java) && empty(TransferHistoryTabFragment::class.java) }
        // Checks that the adapter itself is empty, not just that the empty view is visible.
        assertEquals(0, rows(WithdrawHistoryTabFragment::class.java))
        // The filter banner's reset brings them back.
        tap(history.requireView().findViewById(R.id.reset_filter))
        waitUntil { rows(WithdrawHistoryTabFragment::class.java) == 1 }
        tap(history.requireView().findViewById(R.id.back_button))
        // Back from history returns to the account screen.
        waitUntil { Navigation.getCurrentFragment() is AccountFragment }
    }
}
