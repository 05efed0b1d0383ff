package mob.exchange.tech.conn.jobs

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.ui.MainActivity
import mob.exchange.tech.conn.ui.fragments.auth.pin.PinFragment
import mob.exchange.tech.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@Config(qualifiers = "w411dp-h891dp")
class PinJobTest : AppTest() {

    @Test
    fun `a new session sets a PIN, refusing a repeat that differs, the next start asks for it, shakes on a wrong one, offers biometrics where the device can, and its logout ends the session`() {
        val email = "pin@example.com"
        val secret = userWith2fa(email, "Pin12345!")
        submitLogin(email, "Pin12345!")
        enterOtp(StubServer.totpCode(secret))
        waitUntil(30) { Navigation.getCurrentFragment() is PinFragment }
        fun screen() = Navigation.getCurrentFragment()!!.requireView()
        fun label() = screen().findViewById<TextView>(R.id.pin_tw).text.toString()
        // A slip taken back with the undo key.
        enterPin("12")
        tap(screen().findViewById(R.id.pin_undo))
        enterPin("379")
        // "12", undo, then "379" leaves "1379". The label turning to the repeat step shows undo
        // took back exactly one digit and that four digits complete a PIN.
        assertEquals(activity.getString(R.string.pin_repeat), label())
        // The mistake: a repeat that differs starts over at "enter a PIN" and keeps none.
        enterPin("2468")
        assertEquals(activity.getString(R.string.pin_request), label())
        // The mismatch stored no PIN.
        assertNull(Settings.getPin())
        repeat(2) { enterPin("1379") }
        // Three seconds of main-looper time let the delayed steps after the PIN run before home is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitUntil { Settings.isLogin() && Navigation.getActiveFlow() == FlowTag.HOME }

        // The next start with the session opens on the PIN screen; on a device that can't do biometrics none is offered.
        fun biometrics(can: Boolean) = Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(can)
        biometrics(false)
        restart()
        waitUntil { Navigation.getCurrentFragment() is PinFragment }
        // Without biometrics the confirm button stays hidden.
        assertEquals(View.GONE, screen().findViewById<View>(R.id.pin_confirm).visibility)
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        enterPin("0000")
        // The dots shake: the shake animation ran on them.
        assertTrue(shadowOf(screen().findViewById<View>(R.id.pin_dots)).animations.any { it.duration == 60L && it.repeatCount == 5 })
        assertTrue(Navigation.getCurrentFragment() is PinFragment)
        // Lets the shake finish before the right PIN is entered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        enterPin("1379")
        waitUntil { Navigation.getActiveFlow() == FlowTag.HOME }

        // Once the device can, the next start offers the fingerprint, and a recognised one opens the app.
        biometrics(true)
        restart()
        waitUntil { Navigation.getCurrentFragment() is PinFragment && ShadowBiometricPrompt.getCurrentPrompt() != null }
        assertEquals(View.VISIBLE, screen().findViewById<View>(R.id.pin_confirm).visibility)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitUntil { Navigation.getActiveFlow() == FlowTag.HOME }

        // Logout from the PIN screen ends the session, on the server too.
        restart()
        waitUntil { Navigation.getCurrentFragment() is PinFragment }
        // Read before logout clears it, for the server check at the end.
        val session = Settings.getSession()
        tap(screen().findViewById(R.id.log_out_tv_pin))
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_log_out))
        // Logout here clears the stored PIN as well as the session.
        waitUntil { !Settings.isLogin() && Settings.getPin() == null }
        // A 420 on refresh shows the server ended the session too.
        call("POST", "session/access_token/refresh", """{"session":"$session"}""", code = 420)
    }

    /** Closes the app's screen and starts it again, as a new start of the app with its stored session. */
    private fun restart() {
        // Pause, stop and destroy run in lifecycle order, then a new MainActivity starts. Settings
        // outlive the activity, so the stored session is still there.
        InstrumentationRegistry.getInstrumentation().run {
            callActivityOnPause(activity)
            callActivityOnStop(activity)
            callActivityOnDestroy(activity)
        }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
}
