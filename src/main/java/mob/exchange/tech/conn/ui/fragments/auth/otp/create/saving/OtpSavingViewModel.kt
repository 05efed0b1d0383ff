/*
 * Reads the setup link from OtpCreationCache once, at construction. It falls back to "" when there
 * is no metadata.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp.create.saving

import androidx.lifecycle.ViewModel
import mob.exchange.tech.conn.data.repository.auth.otp.OtpCreationCache

class OtpSavingViewModel(
    cache : OtpCreationCache
) : ViewModel()
{
    private val otpLink = cache.otpMeta?.link.orEmpty()


    fun getOtpLink() = otpLink
}
