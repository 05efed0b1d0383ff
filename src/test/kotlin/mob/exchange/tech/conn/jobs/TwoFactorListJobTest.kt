package mob.exchange.tech.conn.jobs

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.auth.otp.manage.TwoFaListFragment
import mob.exchange.tech.conn.ui.fragments.auth.otp.manage.TwoFaPopUp
import mob.exchange.tech.conn.ui.fragments.auth.otp.manage.confirm.TwoFaConfirmDeleteFragment
import mob.exchange.tech.conn.ui.fragments.home.view.settings.SettingsFragment
import mob.exchange.tech.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Config(qualifiers = "w411dp-h891dp")
class TwoFactorListJobTest : AppTest() {

    @Test
    fun `settings list the 2FA entries and delete one with its code, refusing a wrong code, once the mailed link confirms it`() {
        val email = "twolist@example.com"
        val password = "Twolist123"
        // userWith2fa returns the secret of the user's first authenticator.
        val secret = userWith2fa(email, password)
        // A second authenticator, activated but not yet confirmed by mail, so listed as not active.
        val token = call("POST", "account/auth",
            """{"email":"$email","password":"$password","otp_code":"${StubServer.totpCode(secret)}"}""")["access_token"].asString
        val created = call("POST", "account/totp/create", """{"passcode":"${StubServer.totpCode(secret)}"}""", token)
        // The new authenticator's secret is the text after "secret=" in its otp_link.
        val second = created["otp_link"].asString.substringAfter("secret=")
        call("POST", "account/totp/activate", """{"otp_id":"${created["otp_id"].asString}","passcode":"${StubServer.totpCode(second)}"}""", token)

        logIn(email, password, secret)
        tap(view(R.id.btn_settings_home_main)!!)
        waitUntil { Navigation.getCurrentFragment() is SettingsFragment }
        tap(Navigation.getCurrentFragment()!!.requireView().findViewById(R.id.btn_otp))
        waitUntil { Navigation.getCurrentFragment() is TwoFaListFragment }
        fun rows(): List<View> = Navigation.getCurrentFragment()!!.requireView().findViewById<RecyclerView>(R.id.rv_otp)
            .let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
        fun status(row: View) = row.findViewById<TextView>(R.id.tv_status).text.toString()
        waitUntil { rows().size == 2 }
        // The confirmed entry is listed first and the unconfirmed one second.
        assertEquals(listOf(activity.getString(R.string.active), activity.getString(R.string.not_active)), rows().map(::status))

        // The unconfirmed entry is the one deleted.
        tap(rows().first { status(it) == activity.getString(R.string.not_active) }.findViewById(R.id.btn_delete))
        val list = Navigation.getCurrentFragment() as TwoFaListFragment
        // The delete popup is found by its tag among the list's child fragments, once it is
        // resumed.
        waitUntil { list.childFragmentManager.findFragmentByTag("deleteOtpPopup")?.isResumed == true }
        val popup = list.childFragmentManager.findFragmentByTag("deleteOtpPopup") as TwoFaPopUp
        val input = popup.requireView().findViewById<EditText>(R.id.popup_input)
        fun confirm(code: String) {
            input.setText(code)
            tap(popup.requireView().findViewById<View>(R.id.popup_action).findViewById(R.id.button))
        }

        // The mistake: a code that is not that authenticator's is refused (the field is cleared and marked) and nothing is mailed.
        confirm(StubServer.totpCode(second).map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        // After a refused code the field must be both empty and not selected.
        waitUntil { !input.isSelected && input.text.isEmpty() }
        assertNull(server.latestToken(email, "totp_delete"))

        confirm(StubServer.totpCode(second))
        // Both the confirm screen and the delete token must appear.
        waitUntil { Navigation.getCurrentFragment() is TwoFaConfirmDeleteFragment && server.latestToken(email, "totp_delete") != null }
        val link = "https://reg.exchange.example/account/totp/delete/confirm?token=" + server.latestToken(email, "totp_delete")
        // The mailed link goes in as a VIEW intent through the protected onNewIntent, hence the
        // reflection.
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "onNewIntent", ClassParameter.from(Intent::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))))
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.otp_is_disabled) }
        // The list reloads with only the remaining entry.
        waitUntil { Navigation.getCurrentFragment() is TwoFaListFragment && rows().size == 1 }
        assertEquals(listOf(activity.getString(R.string.active)), rows().map(::status))

        // The only active entry can't go: a dialog says so top to bottom (title, description, add button) and closes.
        tap(rows().single().findViewById(R.id.btn_delete))
        waitUntil { list.childFragmentManager.findFragmentByTag("denyDeleteSingleOtpPopup")?.isResumed == true }
        val deny = list.childFragmentManager.findFragmentByTag("denyDeleteSingleOtpPopup") as DialogFragment
        // The tops must rise strictly in the listed order, with cancel highest. The message shows
        // the values if this fails.
        val tops = listOf(R.id.cancel, R.id.title, R.id.description, R.id.btn_action).map { deny.requireView().findViewById<View>(it).top }
        assertTrue("$tops", tops.zipWithNext().all { (above, below) -> above < below })
        assertEquals(activity.getString(R.string.delete_single_otp_title), deny.requireView().findViewById<TextView>(R.id.title).text.toString())
        tap(deny.requireView().findViewById(R.id.cancel))
        // Once cancel closes the dialog, it is no longer added.
        waitUntil { !deny.isAdded }
    }
}
