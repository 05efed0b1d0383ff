/*
 * Drives the converter as a user does: after logging in, it opens the account tab and taps the
 * USDT row's convert action. It checks that a refused amount shows the error, that converting 100
 * USDT moves it into USDT20, and that picking USDTSOL in the currency dialog and tapping the
 * available amount converts what is left. Balances are read from RXCache rather than the screen,
 * polled with waitUntil because the conversions finish on background work.
 */
package mob.exchange.tech.conn.jobs

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.account.AccountFragment
import mob.exchange.tech.conn.ui.fragments.converter.ConverterFragment
import mob.exchange.tech.conn.ui.fragments.converter.SelectCurrencyDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@Config(qualifiers = "w411dp-h891dp")
class ConverterJobTest : AppTest() {

    private fun current() = Navigation.getCurrentFragment()
    private fun text(id: Int) = view<TextView>(id)!!.text.toString()

    @Test
    fun `USDT converts one to one into two of its networks, more than held or zero is refused`() {
        logIn()
        tap(view(R.id.account_menu_item)!!)
        waitUntil { current() is AccountFragment }
        val balances = view<RecyclerView>(R.id.balances)!!
        // Rows are found by their tag among attached children only, so this waits until the USDT
        // row has been laid out.
        waitUntil(30) { (0 until balances.childCount).any { balances.getChildAt(it).tag == "USDT" } }
        tap((0 until balances.childCount).map { balances.getChildAt(it) }.first { it.tag == "USDT" }
            .findViewById(R.id.balance_convert_title))
        // 10000 is the seeded USDT balance, and USDT20 is the target the converter shows first.
        waitUntil { current() is ConverterFragment && text(R.id.tvAvailable) == "10000" }
        assertEquals("USDT20", text(R.id.toSideTw))

        fun convert(amount: String) {
            view<EditText>(R.id.etAmount)!!.setText(amount)
            tap(view(R.id.btnConvert)!!)
            // Idles the main looper for half a second so validation and the error view settle
            // before the caller asserts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        // The mistakes: more than the main balance, and zero, show the amount error and send nothing.
        for (wrong in listOf("10000.01", "0")) {
            convert(wrong)
            assertEquals(View.VISIBLE, view<View>(R.id.tvError)!!.visibility)
        }

        convert("100")
        assertEquals(View.GONE, view<View>(R.id.tvError)!!.visibility)
        // 10000 − 100 leaves 9900 USDT and 100 USDT20 in the cache.
        waitUntil(30) { RXCache.balances["USDT20"]?.available?.toDouble() == 100.0 && RXCache.balances["USDT"]?.available?.toDouble() == 9900.0 }

        // The second pair: USDTSOL picked in the currency dialog; all that is left, through the available amount.
        tap(view(R.id.clTo)!!)
        // Lambdas rather than values, so each call looks up the dialog and its bound rows again
        // while the list fills.
        val dialog = { (current() as ConverterFragment).parentFragmentManager.fragments.filterIsInstance<SelectCurrencyDialog>().firstOrNull()?.view }
        val row = { name: String -> dialog()?.findViewById<RecyclerView>(R.id.accountList)?.let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
            ?.firstOrNull { it.findViewById<TextView>(R.id.title).text == name } }
        waitUntil { row("USDTSOL") != null }
        // Each row's balance is in its own currency: the USDT20 just converted.
        assertEquals("${RXCache.balances["USDT20"]!!.available} USDT20", row("USDT20")!!.findViewById<TextView>(R.id.balance).text.toString())
        tap(row("USDTSOL")!!)
        // USDT's available amount is still 9900 from the first conversion.
        waitUntil { text(R.id.toSideTw) == "USDTSOL" && text(R.id.tvAvailable) == "9900" }
        // Tapping the available amount fills in all 9900, so the conversion empties USDT to 0.
        tap(view(R.id.layoutAvailable)!!)
        tap(view(R.id.btnConvert)!!)
        waitUntil(30) { RXCache.balances["USDTSOL"]?.available?.toDouble() == 9900.0 && RXCache.balances["USDT"]?.available?.toDouble() == 0.0 }
        tap(view(R.id.btnBack)!!)
        waitUntil { current() is AccountFragment }
    }
}
