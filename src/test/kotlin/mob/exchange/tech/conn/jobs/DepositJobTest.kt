/*
 * Drives the deposit flow through the UI on a Robolectric activity. It logs in, opens deposit from
 * home, and checks the BTC address, its QR bitmap, the clipboard copy and a regenerated address.
 * It then switches to USDT and picks another network in the dialog, and ends on a suspended
 * currency. Each tap is followed by a waitUntil on the next fragment or text, because screens and
 * addresses arrive asynchronously. The address, network and pick helpers read whatever screen is
 * current, so they only make sense once navigation has settled.
 */
package mob.exchange.tech.conn.jobs

import android.content.ClipboardManager
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.dialogs.SelectNetworkDialog
import mob.exchange.tech.conn.ui.fragments.deposit.DepositFragment
import mob.exchange.tech.conn.ui.fragments.deposit.SelectDepositCurrencyFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs on a 411×891 dp configuration so the screens lay out at phone size.
 */
@Config(qualifiers = "w411dp-h891dp")
class DepositJobTest : AppTest() {

    /**
     * Looks the view up again on every call; the !! fails the test if the current screen has no
     * address view.
     */
    private fun address() = view<TextView>(R.id.tv_deposit_address)!!.text.toString()
    private fun network() = view<TextView>(R.id.network)!!.text.toString()

    /** From a deposit screen: the currency title → the currency list → [currency]'s deposit screen. */
    private fun pick(currency: String) {
        tap(view(R.id.layout_title)!!)
        waitUntil { Navigation.getCurrentFragment() is SelectDepositCurrencyFragment }
        tapRow(view<RecyclerView>(R.id.rvCurrency)!!, currency)
        // The screen being left is also a DepositFragment, so a type check alone would pass at
        // once; waiting for isResumed makes sure the newly picked currency's screen is active.
        waitUntil { (Navigation.getCurrentFragment() as? DepositFragment)?.isResumed == true }
    }

    @Test
    fun `deposit shows each network's address with its QR, copies it and makes a new one, and a suspended currency says so`() {
        logInToAccount()
        // The balance text leaves its "-.------" placeholder only once balances have loaded, which
        // gates the deposit button tap.
        waitUntil(30) { view<TextView>(R.id.text_view_balance)!!.text.toString() != "-.------" }
        tap(view(R.id.btnDeposit)!!)
        waitUntil { Navigation.getCurrentFragment() is SelectDepositCurrencyFragment }
        tapRow(view<RecyclerView>(R.id.rvCurrency)!!, "BTC")
        waitUntil { Navigation.getCurrentFragment() is DepositFragment }

        // BTC: one network; the address from GET /wallet/crypto/address, its QR, copy; a new address replaces it.
        waitUntil { address().startsWith("bc1q") }
        // Kept so the copy and the regeneration below can be compared against it.
        val first = address()
        assertEquals("Bitcoin", network())
        // The QR is a bitmap 300 pixels wide.
        assertEquals(300, (view<ImageView>(R.id.qr_image)!!.drawable as BitmapDrawable).bitmap.width)
        tap(view(R.id.btn_deposit_copy_show_address)!!)
        assertEquals(first, activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        tap(view(R.id.btn_deposit_create_new)!!)
        // Requiring a different value proves the new address replaced the old one rather than the
        // same one being re-shown.
        waitUntil { address().startsWith("bc1q") && address() != first }

        // USDT: the default network's address, then Tron's, picked in the networks dialog.
        pick("USDT")
        waitUntil { address().startsWith("0x") }
        assertEquals("Ethereum (ERC20)", network())
        tap(view(R.id.networkSelectLayout)!!)
        // Captured so the dialog can be found in its parentFragmentManager, where
        // SelectNetworkDialog is added.
        val deposit = Navigation.getCurrentFragment() as DepositFragment
        // tapRow needs the dialog's view, so this waits until it exists and not just until the
        // fragment is added.
        waitUntil { deposit.parentFragmentManager.fragments.any { it is SelectNetworkDialog && it.view != null } }
        val dialog = deposit.parentFragmentManager.fragments.first { it is SelectNetworkDialog }
        tapRow(dialog.requireView().findViewById(R.id.accountList), "Tron (TRC20)")
        waitUntil { address().startsWith("T") && network() == "Tron (TRC20)" }
        // An active currency keeps the offline notice hidden, in contrast to DOGE below.
        assertEquals(View.GONE, view<View>(R.id.offline_state)!!.visibility)
        // The wallet-app link opens its page.
        tap(view(R.id.layout_deposit_freewallet)!!)
        // The shadow activity records the started intent, so the opened page is checked through
        // its data string.
        assertEquals("https://example.com/wallet", shadowOf(activity).nextStartedActivity.dataString)

        // Mistake: DOGE deposits are suspended, so its screen shows the offline notice and no address.
        pick("DOGE")
        waitUntil { view<View>(R.id.offline_state)!!.visibility == View.VISIBLE }
        assertEquals(View.GONE, view<View>(R.id.deposit_content)!!.visibility)
        assertEquals("If your deposit is delayed, check the system monitoring page.", view<TextView>(R.id.open_system_monitor)!!.text.toString())
        // The instance is kept because the previous screen may be the same type; !== below
        // compares identity, so only a real navigation away passes.
        val doge = Navigation.getCurrentFragment()
        tap(view(R.id.back_button)!!)
        waitUntil { Navigation.getCurrentFragment() !== doge }
    }
}
