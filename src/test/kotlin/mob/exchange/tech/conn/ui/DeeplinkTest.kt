package mob.exchange.tech.conn.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeeplinkTest {

    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    @Test
    fun `a token is everything after its marker and is taken once`() {
        val intent = link("https://reg.exchange.example/password/set?token=abc&lang=en")
        assertEquals("abc&lang=en", Deeplink.getResetToken(intent))
        assertNull(Deeplink.getResetToken(intent))
    }

    @Test
    fun `each link kind answers only its own marker`() {
        assertEquals("t1", Deeplink.getRegistrationToken(link("https://x/account/email/confirm?token=t1")))
        assertEquals("t2", Deeplink.getRegistrationToken(link("https://x/confirm-email?token=t2")))
        assertEquals("t3", Deeplink.get2faCreateToken(link("https://x/account/totp/confirm?token=t3")))
        assertEquals("t4", Deeplink.get2faDeleteToken(link("https://x/account/totp/delete/confirm?token=t4")))
        assertNull(Deeplink.getRegistrationToken(link("https://x/password/set?token=t5")))
        assertNull(Deeplink.getResetToken(null))
    }
}
