/*
 * Keeps the flow's result and passes OTP data to the injected OtpCreationCache, which is cleared
 * together with this view model.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp.create

import androidx.lifecycle.ViewModel
import mob.exchange.tech.conn.data.repository.auth.otp.OtpCreationCache
import mob.exchange.tech.conn.domain.models.auth.otp.OtpMeta

class OtpCreateViewModel(
    private val cache: OtpCreationCache
) : ViewModel() {

    var otpResult: OtpCreateState? = null

    /**
     * Empty when the cache holds no token.
     */
    val accessToken: String
        get() = cache.accessToken ?: ""

    fun createOtp(otpMeta: OtpMeta) {
        cache.createOtp(otpMeta)
    }

    override fun onCleared() {
        cache.clear()
        super.onCleared()
    }
}
