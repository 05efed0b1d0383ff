/*
 * OTP setup data, made Parcelable by @Parcelize so it can be passed through a Bundle or Intent.
 */
package mob.exchange.tech.conn.domain.models.auth.otp

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class OtpMeta(
    val backupCode: String,
    val otpId: Long,
    val link: String
) : Parcelable
