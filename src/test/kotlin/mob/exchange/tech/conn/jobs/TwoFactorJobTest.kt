package mob.exchange.tech.conn.jobs

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.login.LoginFragment
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.OtpCreateRootFragment
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.backup_code.OtpBackupCodeFragment
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.confirm_saving.OtpConfirmSavingFragment
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.decription.OtpDescriptionFragment
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.saving.OtpSavingFragment
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.verification.OtpVerificationFragment
import mob.exchange.tech.conn.ui.fragments.auth.view.PasswordView
import mob.exchange.tech.conn.ui.fragments.auth.view.email.EmailView
import mob.exchange.tech.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Config(qualifiers = "w411dp-h891dp")
class TwoFactorJobTest : AppTest() {

    @Test
    fun `first login creates 2FA through the five screens, refusing a wrong code, and the mailed link confirms it`() {
        val email = "careful@example.com"
        // The user exists and is confirmed before the app logs in with the same password.
        confirmedUser(email, "Careful123")
        waitUntil(60) { view<View>(R.id.bottom_nav)?.visibility == View.VISIBLE }
        tap(view(R.id.account_menu_item)!!)
        waitUntil { Navigation.getCurrentFragment() is LoginRegFragment }
        (Navigation.getCurrentFragment() as LoginRegFragment).childFragmentManager.fragments.filterIsInstance<LoginFragment>().first().requireView().run {
            findViewById<EmailView>(R.id.viewEmail).text = email
            findViewById<PasswordView>(R.id.viewPassword).text = "Careful123"
            // The login button wraps an inner R.id.button, which takes the tap.
            tap(findViewById<View>(R.id.btnLogin).findViewById(R.id.button))
        }
        waitUntil(30) { Navigation.getCurrentFragment() is OtpCreateRootFragment }
        // Each step is the fragment in the root's navigation_root. It is read afresh each time
        // because the steps replace one another.
        fun screen(): Fragment? = (Navigation.getCurrentFragment() as? OtpCreateRootFragment)?.childFragmentManager?.findFragmentById(R.id.navigation_root)
        fun click(button: Int) = tap(screen()!!.requireView().findViewById<View>(button).findViewById(R.id.button))

        // Every step wait also needs isResumed, so taps never reach a screen that is still being
        // attached.
        waitUntil { screen() is OtpDescriptionFragment && screen()!!.isResumed }
        click(R.id.btnNext)
        waitUntil { screen() is OtpBackupCodeFragment && screen()!!.isResumed }
        // The backup box must be ticked before Confirm is pressed.
        tap(screen()!!.requireView().findViewById<CheckBox>(R.id.cbBackup))
        click(R.id.btnConfirm)
        waitUntil { screen() is OtpSavingFragment && screen()!!.isResumed }
        // The secret, copied for the authenticator app.
        tap(screen()!!.requireView().findViewById(R.id.btnCopy))
        val secret = activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // The copied text must equal the link shown on screen.
        assertEquals(screen()!!.requireView().findViewById<TextView>(R.id.tvOtpLink).text.toString(), secret)
        click(R.id.btnNext)
        waitUntil { screen() is OtpConfirmSavingFragment && screen()!!.isResumed }

        // The mistake: a code that is not the authenticator's is refused under the field and nothing is mailed.
        val code = StubServer.totpCode(secret)
        // Worked: each digit goes up by one mod 10, so 123459 becomes 234560 and no digit matches
        // the right code.
        screen()!!.requireView().findViewById<EditText>(R.id.etOtp).setText(code.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        click(R.id.btnConfirm)
        waitUntil { screen()!!.requireView().findViewById<View>(R.id.tvError).visibility == View.VISIBLE }
        // No confirm token is issued for the wrong code.
        assertNull(server.latestToken(email, "totp_confirm"))

        screen()!!.requireView().findViewById<EditText>(R.id.etOtp).setText(code)
        click(R.id.btnConfirm)
        waitUntil { screen() is OtpVerificationFragment && server.latestToken(email, "totp_confirm") != null }
        val link = "https://reg.exchange.example/account/totp/confirm?token=" + server.latestToken(email, "totp_confirm")
        // The mailed link arrives as a VIEW intent through onNewIntent. That method is protected
        // in Activity, hence the reflection.
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "onNewIntent", ClassParameter.from(Intent::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))))
        // Success needs both the toast and the stored login.
        waitUntil(30) { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.otp_create_success) && Settings.isLogin() }
    }
}
