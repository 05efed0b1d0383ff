/*
 * Drives a whole withdrawal through the running app with Robolectric, using helpers inherited from
 * AppTest. It logs in, opens the withdraw form for BTC, checks the fee and the amount checks,
 * fills the address by feeding text to the QR screen's scanner, sends, and checks the lower
 * balance. It then does the same for USDT on the Tron network. Each step waits for the target
 * screen to be resumed before `form` reads its views.
 */
package mob.exchange.tech.conn.jobs

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.budiyev.android.codescanner.CodeScanner
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.account.AccountFragment
import mob.exchange.tech.conn.ui.dialogs.SelectNetworkDialog
import mob.exchange.tech.conn.ui.fragments.withdraw.QRWithdrawFragment
import mob.exchange.tech.conn.ui.fragments.withdraw.WithdrawFragment
import mob.exchange.tech.conn.ui.fragments.withdraw.WithdrawSuccessDialog
import mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.SelectCurrencyWithdrawFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Fixes the emulated screen at 411 by 891 dp, so layouts inflate with one known size.
 */
@Config(qualifiers = "w411dp-h891dp")
class WithdrawJobTest : AppTest() {

    /**
     * Reads views from whichever fragment is current. It throws if there is no fragment or its
     * view is not created, and the type T is taken from the call site.
     */
    private fun <T : View> form(id: Int): T = Navigation.getCurrentFragment()!!.requireView().findViewById(id)

    @Test
    fun `withdraw to a scanned address sends amount with fee and the balance drops, after too much and no address are refused`() {
        val address = "bc1q" + "a1b2c3d4e5".repeat(4)
        // Reports a camera and grants CAMERA through the shadows before any screen opens, for the
        // QR scanner opened later.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        logInToAccount()
        // Uses a longer wait for the seeded BTC balance of 0.5, since every later amount is worked
        // from it.
        waitUntil(30) { balanceRows()["BTC"] == "0.5" }
        tap(view(R.id.btnWithdraw)!!)
        waitUntil { Navigation.getCurrentFragment() is SelectCurrencyWithdrawFragment }
        tapRow(view<RecyclerView>(R.id.rvWithdrawCurrencies)!!, "BTC")
        waitUntil { (Navigation.getCurrentFragment() as? WithdrawFragment)?.isResumed == true }

        // The form offers the whole main balance, with the network's fee.
        assertEquals("0.5", form<EditText>(R.id.amount_edit).text.toString())
        // Receiving 0.1 less this fee of 0.0005 gives the 0.0995 checked below.
        assertEquals("Fee 0.0005 BTC", form<TextView>(R.id.tv_withdraw_fee).text.toString())
        assertEquals("Bitcoin", form<TextView>(R.id.network).text.toString())

        // Mistakes: an amount above the balance is flagged and cannot be sent; no address stops the request.
        form<EditText>(R.id.amount_edit).setText("0.6")
        assertEquals(View.VISIBLE, form<View>(R.id.tv_withdraw_amount_error).visibility)
        assertFalse(form<View>(R.id.withdraw).isEnabled)
        // Tapping the wallet row puts the full balance back into the amount, which clears the 0.6
        // overdraft.
        tap(form(R.id.ll_from_wallet))
        assertEquals("0.5", form<EditText>(R.id.amount_edit).text.toString())
        form<EditText>(R.id.amount_edit).setText("0.1")
        assertTrue(form<View>(R.id.withdraw).isEnabled)
        assertEquals("0.0995", form<TextView>(R.id.wthdrw_receive_et).text.toString())
        tap(form(R.id.withdraw))
        // The amount is valid here, so the only missing field is the address, and it alone blocks
        // the request.
        waitUntil { "Fill in the withdrawal address" in texts() }

        // The address scanned from a QR code (the code-scanner stand-in decodes the text).
        val scanner = QRWithdrawFragment::class.java.getDeclaredField("codeScanner").apply { isAccessible = true }
        // One pass of this helper opens the QR screen, decodes the text, and waits for the form to
        // resume.
        fun scan(qr: String) {
            tap(form(R.id.qr_fill))
            waitUntil { (Navigation.getCurrentFragment() as? QRWithdrawFragment)?.isResumed == true }
            (scanner.get(Navigation.getCurrentFragment()) as CodeScanner).decode(qr)
            waitUntil { (Navigation.getCurrentFragment() as? WithdrawFragment)?.isResumed == true }
        }
        // The "bitcoin:" scheme is removed and only the bare address is filled in.
        scan("bitcoin:$address")
        assertEquals(address, form<EditText>(R.id.address_edit).text.toString())
        // A payment QR that gives an amount first: the memo, not the amount, becomes the payment id.
        scan("bitcoin:$address?amount=0.1&memo=42")
        assertEquals("42", form<EditText>(R.id.payment_id_edit).text.toString())
        assertEquals("0.1", form<EditText>(R.id.amount_edit).text.toString())

        tap(form(R.id.withdraw))
        waitUntil { ShadowDialog.getLatestDialog() is WithdrawSuccessDialog }
        // This dialog is kept so the USDT step can tell its own new dialog apart from it.
        val done = ShadowDialog.getLatestDialog()
        assertEquals("0.1 BTC", done.findViewById<TextView>(R.id.tv_withdraw_dialog_summ).text.toString())
        tap(done.findViewById(R.id.btn_close_withdraw_dialog))
        waitUntil { Navigation.getCurrentFragment() is AccountFragment }
        // The fee is taken from the amount: 0.1 leaves the wallet (0.0995 reaches the address), as BTC's detail shows.
        openCurrency("BTC")
        // The balance of 0.5 less the 0.1 sent leaves 0.4.
        waitUntil { form<TextView>(R.id.tvMainBalance).text.toString() == "0.4" }

        // USDT over Tron, picked in the network selector: Tron's fee, and a Tron address is taken.
        tap(form(R.id.btnBack))
        waitUntil { Navigation.getCurrentFragment() is AccountFragment }
        tap(view(R.id.btnWithdraw)!!)
        waitUntil { Navigation.getCurrentFragment() is SelectCurrencyWithdrawFragment }
        tapRow(view(R.id.rvWithdrawCurrencies)!!, "USDT")
        waitUntil { (Navigation.getCurrentFragment() as? WithdrawFragment)?.isResumed == true }
        tap(form(R.id.networkSelectLayout))
        // The dialog is searched for again on each call, because it is added to the parent
        // fragment manager only after the tap.
        val networks = { Navigation.getCurrentFragment()!!.parentFragmentManager.fragments.firstOrNull { it is SelectNetworkDialog }?.view }
        waitUntil { networks() != null }
        tapRow(networks()!!.findViewById(R.id.accountList), "Tron (TRC20)")
        waitUntil { form<TextView>(R.id.network).text.toString() == "Tron (TRC20)" }
        assertEquals("Fee 1 USDT", form<TextView>(R.id.tv_withdraw_fee).text.toString())
        form<EditText>(R.id.address_edit).setText("T" + "a1b2c3d4e5f".repeat(3))
        form<EditText>(R.id.amount_edit).setText("10")
        // Sending 10 with Tron's fee of 1 leaves 9 for the receiver.
        assertEquals("9", form<TextView>(R.id.wthdrw_receive_et).text.toString())
        tap(form(R.id.withdraw))
        // The identity check against `done` stops the wait from passing on the BTC dialog that is
        // still the latest.
        waitUntil { ShadowDialog.getLatestDialog() is WithdrawSuccessDialog && ShadowDialog.getLatestDialog() !== done }
        // The dialog shows the 10 that was sent, not the 9 that arrives.
        assertEquals("10 USDT", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_withdraw_dialog_summ).text.toString())
    }
}
