package mob.exchange.tech.conn.jobs

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.ui.fragments.account.AccountFragment
import mob.exchange.tech.conn.ui.fragments.auth.otp.manage.TwoFaListFragment
import mob.exchange.tech.conn.ui.fragments.home.view.settings.SettingsFragment
import mob.exchange.tech.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** On a phone-sized screen (Robolectric's default is smaller than the account screen's header). */
@Config(qualifiers = "w411dp-h891dp")
class LoginJobTest : AppTest() {

    @Test
    fun `login with 2FA from the account tab keeps the session, makes API keys and shows balances, refreshes an expired token unnoticed, then logs out, after a wrong password and a wrong code are refused`() {
        val email = "login2fa@example.com"
        val password = "Login12345!"
        val secret = userWith2fa(email, password)

        // The mistake: a wrong password is refused with the invalid-data error under the form, and no session is kept.
        val login = submitLogin(email, "Wrong12345!")
        waitUntil { login.findViewById<TextView>(R.id.tvError).visibility == View.VISIBLE }
        assertFalse(Settings.isLogin())

        // The other mistake: a code that is not the authenticator's is refused under the 2FA field.
        submitLogin(email, password)
        // Each digit of the right code moves up by one, 9 wrapping to 0, so every digit is wrong:
        // "123459" becomes "234560".
        enterOtp(StubServer.totpCode(secret).map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        // The 2FA error is under the current screen's field, not the login form returned earlier.
        waitUntil { Navigation.getCurrentFragment()!!.requireView().findViewById<View>(R.id.tvError).visibility == View.VISIBLE }
        assertFalse(Settings.isLogin())
        // The right code; a new session asks for a PIN (entered twice) before home opens.
        passOtpAndPin(secret)
        assertTrue(Settings.getAccessToken().isNotEmpty() && Settings.publicKey().isNotEmpty())

        tap(view(R.id.account_menu_item)!!)
        waitUntil { Navigation.getCurrentFragment() is AccountFragment }
        // The seed balances (USDT 10000 in the wallet, among others) reach the list.
        val list = Navigation.getCurrentFragment()!!.requireView().findViewById<RecyclerView>(R.id.balances)
        waitUntil(30) { texts(list).any { it.contains("USDT") } }
        assertEquals(FlowTag.ACCOUNT, Navigation.getActiveFlow())

        // Settings (home's settings button): once the access token has expired on the server, the 2FA list still
        // loads, the token refreshed on the way (POST /session/access_token/refresh) and the session kept.
        tap(view(R.id.home_menu_item)!!)
        waitUntil { Navigation.getActiveFlow() == FlowTag.HOME }
        tap(view(R.id.btn_settings_home_main)!!)
        waitUntil { Navigation.getCurrentFragment() is SettingsFragment }
        // Kept so the check below can prove the token was replaced, not merely still present.
        val stale = Settings.getAccessToken()
        // Moves the stub server's clock 901 seconds ahead, so the held access token is expired and
        // the next request has to refresh it.
        server.passTime(901)
        tap(Navigation.getCurrentFragment()!!.requireView().findViewById(R.id.btn_otp))
        waitUntil { Navigation.getCurrentFragment() is TwoFaListFragment }
        waitUntil { recyclerRows(Navigation.getCurrentFragment()!!.requireView()) == 1 }
        // The session is still there and holds a new token, so the refresh happened without a
        // logout.
        assertTrue(Settings.isLogin() && Settings.getAccessToken() != stale)
        activity.onBackPressed()

        // Logout from settings through the confirmation dialog (first put away by Cancel, then by its close button)
        // ends the session, on the server too.
        val session = Settings.getSession()
        waitUntil { Navigation.getCurrentFragment() is SettingsFragment }
        fun logoutDialog() {
            tap(Navigation.getCurrentFragment()!!.requireView().findViewById(R.id.btn_logout_settings))
            waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        }
        // The dialog is opened again on each pass because each way of putting it away closes it.
        for (away in listOf(R.id.cancel_logout, R.id.logout_close)) {
            logoutDialog()
            tap(ShadowDialog.getLatestDialog().findViewById(away))
            waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        }
        logoutDialog()
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_log_out))
        waitUntil { !Settings.isLogin() }
        // The server answers 420 to a refresh with the ended session, so logout ended it there and
        // not only on the device.
        call("POST", "session/access_token/refresh", """{"session":"$session"}""", code = 420)
    }
}
