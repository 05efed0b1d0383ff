package mob.exchange.tech.conn.ui

import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.ui.fragments.home.HomeWrapperFragment
import mob.exchange.tech.conn.ui.fragments.home.view.HomeFragment
import mob.exchange.tech.conn.ui.fragments.markets.MarketWrapperFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h891dp")
class AppStartTest : AppTest() {

    @Test
    fun `splash passes to the tabs, home shows the server's tickers, each tab opens and account asks for login`() {
        waitUntil(60) { view<View>(R.id.bottom_nav)?.visibility == View.VISIBLE }
        assertEquals(FlowTag.HOME, Navigation.getActiveFlow())

        for ((item, flow) in listOf(R.id.markets_menu_item to FlowTag.MARKETS, R.id.trades_menu_item to FlowTag.EXCHANGE,
                R.id.home_menu_item to FlowTag.HOME)) {
            tap(view(item)!!)
            waitUntil { Navigation.getActiveFlow() == flow }
        }
        // The login screen hides the bottom bar; on each visit one press of the phone's back key brings home and the bar back.
        repeat(2) {
            tap(view(R.id.account_menu_item)!!)
            waitUntil { Navigation.getCurrentFragment() is LoginRegFragment }
            assertTrue(texts().isNotEmpty())
            // The back key of a phone in touch mode (no view holds focus) reaches the activity's onBackPressed.
            activity.onBackPressed()
            waitUntil { Navigation.getActiveFlow() == FlowTag.HOME && view<View>(R.id.bottom_nav)!!.isShown }
            assertEquals(R.id.home_menu_item, view<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId)
        }
        // The seed's BTC/USDT (about 30000) reaches the home list with its price from the public ticker socket.
        waitUntil(30) {
            texts().contains("BTC / USDT") && texts().any { (it.replace(",", "").toDoubleOrNull() ?: 0.0) in 20000.0..40000.0 }
        }

        // Home's search field opens the markets.
        val wrapper = Navigation.getCurrentFragment() as HomeWrapperFragment
        tap(wrapper.childFragmentManager.fragments.first { it is HomeFragment && it.isResumed }.requireView().findViewById(R.id.layout_search))
        waitUntil { Navigation.getCurrentFragment() is MarketWrapperFragment }

        // A newer MainActivity attaches before an older one stops: the older one's stop leaves navigation to the newer one.
        val older = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        older.pause().stop()
        waitUntil { view<View>(R.id.bottom_nav)?.isShown == true }
        tap(view(R.id.trades_menu_item)!!)
        waitUntil { Navigation.getActiveFlow() == FlowTag.EXCHANGE }
    }
}
