/*
 * Runs registration end to end against the test server that AppTest offers as server, which issues
 * and reports confirmation tokens. It opens the second tab of the account screen and fills the
 * form through a local helper. It checks that a password with no digit keeps sign-up disabled, and
 * that a malformed email shows an error without any token being issued. It then signs up for real,
 * asks for a resend and waits for a new token. The link built from the newest token goes in
 * through onNewIntent, both privacy boxes are ticked, and the test ends once the OTP creation
 * screen shows with the email and an access token stored.
 */
package mob.exchange.tech.conn.jobs

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.google.android.material.tabs.TabLayout
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.signup.registration.RegistrationFragment
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.signup.resend.RegistrationResendFragment
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.signup.verify.RegistrationVerificationFragment
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.OtpCreateRootFragment
import mob.exchange.tech.conn.ui.fragments.auth.view.email.EmailView
import mob.exchange.tech.conn.ui.views.ProgressButtonView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Config(qualifiers = "w411dp-h891dp")
class SignupJobTest : AppTest() {

    @Test
    fun `sign-up refuses a bad password and email, then the mailed link confirms the account and logs it in`() {
        val email = "newcomer@example.com"
        waitUntil(60) { view<View>(R.id.bottom_nav)?.visibility == View.VISIBLE }
        tap(view(R.id.account_menu_item)!!)
        waitUntil { Navigation.getCurrentFragment() is LoginRegFragment }
        val root = Navigation.getCurrentFragment() as LoginRegFragment
        // Tab index 1 is the registration tab; the wait below checks for the resumed
        // RegistrationFragment rather than trusting the tap.
        tap(root.requireView().findViewById<TabLayout>(R.id.tabLoginReg).getTabAt(1)!!.view)
        waitUntil { root.childFragmentManager.fragments.any { it is RegistrationFragment && it.isResumed } }
        // The form view is found once and reused, so fill and the button work only while this
        // RegistrationFragment's view lives.
        val form = root.childFragmentManager.fragments.first { it is RegistrationFragment }.requireView()
        val button = form.findViewById<ProgressButtonView>(R.id.btnSignUp)
        // Each call sets both fields, so every check starts from a known pair of values.
        fun fill(mail: String, password: String) {
            form.findViewById<EditText>(R.id.etEmail).setText(mail)
            form.findViewById<EditText>(R.id.etPassword).setText(password)
        }

        // A password without a digit breaks a rule: sign-up stays unavailable.
        fill(email, "onlyletters")
        assertFalse(button.buttonIsEnable)
        // A malformed email is refused before the server is asked.
        fill("newcomer.example.com", "Secret123")
        // Here the button is enabled, so the refusal that follows comes from the tap, not from the
        // button state.
        assertTrue(button.buttonIsEnable)
        tap(button.findViewById(R.id.button))
        waitUntil { form.findViewById<EmailView>(R.id.viewEmail).errorIsVisible }
        // A null token for the malformed address shows that no confirmation was asked of the
        // server.
        assertNull(server.latestToken("newcomer.example.com", "email_confirm"))

        tap(form.findViewById(R.id.btnClear))
        // The valid address and password both meet the rules checked above, so this tap reaches
        // the server.
        fill(email, "Secret123")
        tap(button.findViewById(R.id.button))
        waitUntil { Navigation.getCurrentFragment() is RegistrationResendFragment }
        // The first token is kept so the resend can be seen as a change in the latest token.
        val first = server.latestToken(email, "email_confirm")!!
        tap(Navigation.getCurrentFragment()!!.requireView().findViewById(R.id.btnResend))
        // The wait ends only when the server's newest token differs, which proves the resend
        // issued a new one.
        waitUntil { server.latestToken(email, "email_confirm") != first }

        // Only the newest token goes into the link.
        val link = "https://reg.exchange.example/account/email/confirm?token=" + server.latestToken(email, "email_confirm")
        // onNewIntent is protected; called as the system calls it on a singleTask activity.
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "onNewIntent", ClassParameter.from(Intent::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))))
        // The deep link is expected to open the verification screen.
        waitUntil { Navigation.getCurrentFragment() is RegistrationVerificationFragment }
        val privacy = Navigation.getCurrentFragment()!!.requireView()
        // Both checkboxes are ticked before confirming.
        tap(privacy.findViewById<CheckBox>(R.id.checkFirst))
        tap(privacy.findViewById<CheckBox>(R.id.checkSecond))
        tap(privacy.findViewById<ProgressButtonView>(R.id.btnСonfirm).findViewById(R.id.button))

        // The confirmed account logs in with the sign-up password and goes on to its first OTP.
        waitUntil(30) { Navigation.getCurrentFragment() is OtpCreateRootFragment }
        // The stored email matching the sign-up address, and a non-empty access token, show that
        // confirming also logged the account in.
        assertEquals(email, Settings.getUserEmail())
        assertTrue(Settings.getAccessToken().isNotEmpty())
    }
}
