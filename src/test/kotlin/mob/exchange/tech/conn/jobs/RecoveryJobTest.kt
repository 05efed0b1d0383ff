/*
 * Runs password recovery from start to end against the test server. A confirmed account is
 * created, and the login screen's reset button leads to the email form. There, an unknown address
 * is refused with a toast and leaves no reset token, while the real address moves on to the resend
 * screen. The token that the server recorded is built into a link and handed to the running
 * activity as a VIEW intent, which opens the new-password form. Submitting that form returns to
 * the login and registration screen with the success toast. At the end the old password gets an
 * error, and the new one signs in.
 */
package mob.exchange.tech.conn.jobs

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.login.LoginFragment
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.OtpCreateRootFragment
import mob.exchange.tech.conn.ui.fragments.auth.password.recovery.email.RecoveryInputEmailFragment
import mob.exchange.tech.conn.ui.fragments.auth.password.recovery.new_password.RecoveryNewPasswordFragment
import mob.exchange.tech.conn.ui.fragments.auth.password.recovery.resend.RecoveryResendFragment
import mob.exchange.tech.conn.ui.fragments.auth.view.PasswordView
import mob.exchange.tech.conn.ui.fragments.auth.view.email.EmailView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Config(qualifiers = "w411dp-h891dp")
class RecoveryJobTest : AppTest() {

    @Test
    fun `recovery refuses an unknown email, then the mailed link sets a new password that logs in while the old one fails`() {
        val email = "forgetful@example.com"
        // The account exists before the flow starts, and its password Before123 is the one that
        // the final step expects to be refused.
        confirmedUser(email, "Before123")
        // The longer limit covers the app's start, until the bottom navigation shows.
        waitUntil(60) { view<View>(R.id.bottom_nav)?.visibility == View.VISIBLE }
        tap(view(R.id.account_menu_item)!!)
        waitUntil { Navigation.getCurrentFragment() is LoginRegFragment }
        // The login page is looked up again on each call and never kept, because the app comes
        // back to it after the reset and a view held from before would be stale.
        fun login() = (Navigation.getCurrentFragment() as LoginRegFragment).childFragmentManager.fragments
            .filterIsInstance<LoginFragment>().first().requireView()
        tap(login().findViewById(R.id.btnReset))
        waitUntil { Navigation.getCurrentFragment() is RecoveryInputEmailFragment }
        val form = Navigation.getCurrentFragment()!!.requireView()
        fun submit(mail: String) {
            form.findViewById<EmailView>(R.id.viewEmail).text = mail
            // As with the other forms here, the submit control is a container and the tap goes to
            // its inner button view.
            tap(form.findViewById<View>(R.id.btnSubmit).findViewById(R.id.button))
        }

        // The mistake: the server knows no such account; the app says something went wrong and stays on the form.
        submit("nobody@example.com")
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.something_went_wrong) }
        assertTrue(Navigation.getCurrentFragment() is RecoveryInputEmailFragment)
        // With no reset token stored for the unknown address, the refusal happened on the server
        // and nothing was issued.
        assertNull(server.latestToken("nobody@example.com", "password_reset"))

        submit(email)
        waitUntil { Navigation.getCurrentFragment() is RecoveryResendFragment }
        // The link carries the token that the server stored for this address; the !! fails the
        // test here if none was stored.
        val link = "https://reg.exchange.example/account/password/set?token=" + server.latestToken(email, "password_reset")!!
        // onNewIntent is protected on Activity, so it is called by reflection; this delivers the
        // link to the activity that is already running, without starting a new one.
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "onNewIntent", ClassParameter.from(Intent::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))))
        waitUntil { Navigation.getCurrentFragment() is RecoveryNewPasswordFragment }
        val reset = Navigation.getCurrentFragment()!!.requireView()
        // The password text is set directly on the EditText inside the password view.
        reset.findViewById<View>(R.id.viewPassword).findViewById<EditText>(R.id.etPassword).setText("After1234")
        tap(reset.findViewById<View>(R.id.btnSubmit).findViewById(R.id.button))
        // One wait covers both the return to the login and registration screen and the success
        // toast.
        waitUntil { Navigation.getCurrentFragment() is LoginRegFragment && ShadowToast.getTextOfLatestToast() == activity.getString(R.string.password_change_success) }

        fun signIn(password: String) = login().run {
            findViewById<EmailView>(R.id.viewEmail).text = email
            findViewById<PasswordView>(R.id.viewPassword).text = password
            tap(findViewById<View>(R.id.btnLogin).findViewById(R.id.button))
        }
        // runCatching absorbs the exception that login() throws while the LoginFragment is not yet
        // attached or has no view, so the sign-ins below only start once it exists.
        waitUntil { runCatching { login() }.isSuccess }
        signIn("Before123")
        waitUntil { login().findViewById<TextView>(R.id.tvError).visibility == View.VISIBLE }
        // The refused password must leave the app logged out.
        assertFalse(Settings.isLogin())
        signIn("After1234")
        // The move to the one-time-code setup screen is what shows that the new password was
        // accepted.
        waitUntil(30) { Navigation.getCurrentFragment() is OtpCreateRootFragment }
        assertEquals(email, Settings.getUserEmail())
    }
}
