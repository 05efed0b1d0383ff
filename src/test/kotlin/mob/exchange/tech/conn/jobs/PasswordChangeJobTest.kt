/*
 * Takes a user with two-factor login through a password change as a user would: settings, then the
 * change-password form, first with a digits-only new password that must be refused with an error
 * under the field while the form stays open, then with a valid one that must show the success
 * toast and return to settings. It then logs out through the confirmation dialog and checks that
 * the old password is refused at login while the new one, with the same two-factor secret, logs
 * in. Each step waits on what the screen shows before the next step acts.
 */
package mob.exchange.tech.conn.jobs

import android.view.View
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.auth.password.change.ChangePasswordFragment
import mob.exchange.tech.conn.ui.fragments.auth.view.PasswordView
import mob.exchange.tech.conn.ui.fragments.home.view.settings.SettingsFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = "w411dp-h891dp")
class PasswordChangeJobTest : AppTest() {

    @Test
    fun `settings change the password, refusing a new one that breaks the rules, and the next login takes the new one`() {
        val email = "changer@example.com"
        // The returned secret is kept for both logins, the one here and the one with the new
        // password at the end.
        val secret = userWith2fa(email, "Before123")
        logIn(email, "Before123", secret)
        tap(view(R.id.btn_settings_home_main)!!)
        waitUntil { Navigation.getCurrentFragment() is SettingsFragment }
        tap(Navigation.getCurrentFragment()!!.requireView().findViewById(R.id.btn_change_pass_settings))
        waitUntil { Navigation.getCurrentFragment() is ChangePasswordFragment }
        // The form's view is found once and reused by submit for both attempts; this holds only
        // while the same ChangePasswordFragment stays current, which the check after the refused
        // attempt confirms.
        val form = Navigation.getCurrentFragment()!!.requireView()
        fun submit(newPassword: String) {
            form.findViewById<PasswordView>(R.id.viewOldPassword).text = "Before123"
            form.findViewById<PasswordView>(R.id.viewNewPassword).text = newPassword
            // The confirm control is a container, and the tap goes to its inner view with the id
            // button.
            tap(form.findViewById<View>(R.id.btnConfirm).findViewById(R.id.button))
        }

        // The mistake: a new password of digits only breaks the password rules; the error shows under it.
        submit("12345678")
        waitUntil { form.findViewById<View>(R.id.tvErrorNewPassword).visibility == View.VISIBLE }
        assertTrue(Navigation.getCurrentFragment() is ChangePasswordFragment)

        submit("After1234")
        // The toast is compared with the string resource, so the check follows the app's own
        // wording.
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.password_change_success) }
        waitUntil { Navigation.getCurrentFragment() is SettingsFragment }
        tap(Navigation.getCurrentFragment()!!.requireView().findViewById(R.id.btn_logout_settings))
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_log_out))
        // The stored login flag must be cleared before the login form is used, so the next
        // attempts start without a session.
        waitUntil { !Settings.isLogin() }

        // The old password is refused now, and the new one logs in.
        val login = submitLogin(email, "Before123")
        waitUntil { login.findViewById<View>(R.id.tvError).visibility == View.VISIBLE }
        // The new password goes through a full login, with the same secret that the first login
        // used.
        logIn(email, "After1234", secret)
    }
}
