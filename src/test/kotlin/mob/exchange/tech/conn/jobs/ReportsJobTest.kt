/*
 * Checks the reports tabs against orders placed on the test server before the screen opens: a
 * market buy and two limit sells sent over the REST API. The nested tab helper switches the
 * reports pager and returns the resumed fragment of the given type. The views it yields are kept
 * and read again after a later switch and after the filter. The tabs are walked in order: active
 * orders, where the ETH sell is canceled through a dialog; order history; trades, with the detail
 * sheet; and positions, empty at first and then holding the long opened over the trading socket.
 * Last, a filter is set that no trade matches and is then reset.
 */
package mob.exchange.tech.conn.jobs

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.reports.ReportsFragment
import mob.exchange.tech.conn.ui.fragments.reports.ReportsRootFragment
import mob.exchange.tech.conn.ui.fragments.reports.tabs.order.active.ActiveOrdersFragment
import mob.exchange.tech.conn.ui.fragments.reports.tabs.order.filled.FilledOrdersFragment
import mob.exchange.tech.conn.ui.fragments.reports.tabs.position.PositionsFragment
import mob.exchange.tech.conn.ui.fragments.reports.tabs.trade.TradesHistoryFragment
import okhttp3.Credentials
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** On a phone-sized screen, as the login job. */
@Config(qualifiers = "w411dp-h891dp")
class ReportsJobTest : AppTest() {

    /** Places a spot order over the REST API with the API key pair the app got at login. */
    private fun order(vararg form: Pair<String, String>) {
        // The form pairs become a URL-encoded body, in the order given.
        val body = FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
        // The request uses Basic auth built from the key pair stored at login.
        val request = Request.Builder().url(server.baseUrl() + "api/3/spot/order")
            .header("Authorization", Credentials.basic(Settings.publicKey(), Settings.privateKey())).post(body).build()
        // The response body is the assertion message, so a refused order fails with the server's
        // own reason; use closes the response.
        OkHttpClient().newCall(request).execute().use { assertTrue(it.body!!.string(), it.isSuccessful) }
    }

    @Test
    fun `reports list active orders (one canceled), order history, trades with their detail and positions, a filter matching nothing shows the empty state`() {
        logIn()
        // This market buy fills, and gives the one trade and the filled row in the history.
        order("symbol" to "BTCUSDT", "side" to "buy", "type" to "market", "quantity" to "0.01")
        // This BTC limit sell stays open and remains as the active row marked new.
        order("symbol" to "BTCUSDT", "side" to "sell", "type" to "limit", "quantity" to "0.05", "price" to "40000")
        // This ETH limit sell is the order that gets canceled below.
        order("symbol" to "ETHUSDT", "side" to "sell", "type" to "limit", "quantity" to "0.5", "price" to "3000")

        tap(view(R.id.reports_menu_item)!!)
        waitUntil { Navigation.getCurrentFragment() is ReportsFragment }
        val reports = Navigation.getCurrentFragment() as ReportsFragment
        assertTrue(reports.parentFragment is ReportsRootFragment)
        // The first fragment of the type is returned once one is resumed, so repeat calls give
        // back the same page.
        fun tab(index: Int, type: Class<out Fragment>): Fragment {
            reports.requireView().findViewById<ViewPager>(R.id.vpReports).currentItem = index
            waitUntil { reports.childFragmentManager.fragments.any { type.isInstance(it) && it.isResumed } }
            return reports.childFragmentManager.fragments.first { type.isInstance(it) }
        }
        // Only the list's attached child views are read, each as its list of texts.
        fun rows(tab: View) = tab.findViewById<RecyclerView>(R.id.rvOrders).let { rv -> (0 until rv.childCount).map { texts(rv.getChildAt(it)) } }

        val active = tab(0, ActiveOrdersFragment::class.java).requireView()
        waitUntil { rows(active).size == 2 }
        // The row is picked by its pair text, so nothing depends on the order of the rows.
        val eth = active.findViewById<RecyclerView>(R.id.rvOrders).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) }.first { "ETH/USDT" in texts(it) } }
        tap(eth.findViewById(R.id.btnCancel))
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        tap((ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE))
        waitUntil { texts().contains("ETH/USDT: Order cancelled") }
        // One row is left: BTC, still marked new.
        waitUntil { rows(active).size == 1 && "BTC/USDT" in rows(active)[0] && "new" in rows(active)[0] }

        // Order history: the canceled sell above the filled market buy.
        val history = tab(1, FilledOrdersFragment::class.java).requireView()
        // Each row is cut down to its status word, so the expected list fixes the order as
        // canceled, then filled.
        waitUntil { rows(history).map { row -> row.filter { it == "canceled" || it == "filled" } } == listOf(listOf("canceled"), listOf("filled")) }

        val tradesTab = tab(2, TradesHistoryFragment::class.java)
        val trades = tradesTab.requireView()
        waitUntil { rows(trades).size == 1 }
        tap(trades.findViewById<RecyclerView>(R.id.rvOrders).getChildAt(0))
        // as? turns a missing or other-typed fragment into null, and the wait goes on.
        waitUntil { (tradesTab.childFragmentManager.findFragmentByTag("TradeDetailBottomDialog") as? DialogFragment)?.isResumed == true }
        val detail = tradesTab.childFragmentManager.findFragmentByTag("TradeDetailBottomDialog") as DialogFragment
        assertTrue(texts(detail.requireView()).containsAll(listOf("BTC/USDT", "0.01  BTC")))
        detail.dismiss()

        // No margin or futures account: the positions tab says so.
        val positions = tab(3, PositionsFragment::class.java).requireView()
        waitUntil { positions.findViewById<TextView>(R.id.tvEmpty).let { it.visibility == View.VISIBLE && it.text == "No positions" } }
        // Margin set aside and a margin buy, as the margin job places them on the trading socket, opens a long position that the tab shows.
        val answers = LinkedBlockingQueue<String>()
        // Replacing http with ws gives the socket address, and turns https into wss.
        val ws = OkHttpClient().newWebSocket(Request.Builder().url(server.baseUrl().replace("http", "ws") + "api/3/ws/trading").build(),
            object : WebSocketListener() { override fun onMessage(webSocket: WebSocket, text: String) { answers.add(text) } })
        // The login must come first so that the margin calls after it, with ids 2 and 3, are
        // authenticated.
        ws.send("""{"jsonrpc":"2.0","method":"login","params":{"type":"Basic","api_key":"${Settings.publicKey()}","secret_key":"${Settings.privateKey()}"},"id":1}""")
        ws.send("""{"jsonrpc":"2.0","method":"margin_set_account","params":{"symbol":"BTCUSDT","margin_balance":"100"},"id":2}""")
        ws.send("""{"jsonrpc":"2.0","method":"margin_new_order","params":{"symbol":"BTCUSDT","side":"buy","type":"market","quantity":"0.01"},"id":3}""")
        // Each of the three answers has up to 10 seconds to arrive; a missing one fails through
        // !!, and one without a result field fails the assertion.
        repeat(3) { assertTrue(answers.poll(10, TimeUnit.SECONDS)!!.contains("\"result\"")) }
        ws.close(1000, null)
        // singleOrNull requires exactly one position row, and that row must hold both texts.
        waitUntil { rows(positions).singleOrNull()?.containsAll(listOf("BTC/USDT", "Long 0.01 BTC")) == true }

        // Mistake: only today's sells, while the one trade is a buy. Trades show the empty state; the history keeps its sell.
        tap(reports.requireView().findViewById(R.id.btnReportsFilter))
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val filter = ShadowDialog.getLatestDialog()
        // The date option is found by its single text Today, not by an id.
        tap(filter.findViewById<ViewGroup>(R.id.rgFilterDate).let { group -> (0 until group.childCount).map { group.getChildAt(it) }.first { texts(it) == listOf("Today") } })
        tap(filter.findViewById(R.id.rbFilterSell))
        tap(filter.findViewById(R.id.btnFilterApply))
        // The returned fragment is not used, and the check reads the trades view kept from before.
        tab(2, TradesHistoryFragment::class.java)
        waitUntil { trades.findViewById<TextView>(R.id.tvEmpty).let { it.isShown && it.text == "Nothing found" } && rows(trades).isEmpty() }
        tab(1, FilledOrdersFragment::class.java)
        // The sell filter keeps only the canceled sell; the filled buy drops out.
        waitUntil { rows(history).size == 1 && "canceled" in rows(history)[0] }
        // The banner's reset drops the filter: both orders are back.
        tap(reports.requireView().findViewById(R.id.reset_filter))
        // With the filter gone, both orders are listed again.
        waitUntil { rows(history).size == 2 }
    }
}
