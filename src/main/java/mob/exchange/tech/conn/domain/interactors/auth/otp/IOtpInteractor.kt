/*
 * Declares the OTP operations callers use: suspend calls for creating, activating, confirming,
 * listing and deleting entries, most returning OtpResult, plus a plain email lookup.
 */
package mob.exchange.tech.conn.domain.interactors.auth.otp

import mob.exchange.tech.conn.domain.models.auth.otp.Otp
import mob.exchange.tech.conn.domain.models.auth.otp.OtpActivateResult
import mob.exchange.tech.conn.domain.models.auth.otp.OtpMeta
import mob.exchange.tech.conn.domain.models.auth.otp.OtpResult

interface IOtpInteractor {
    suspend fun createOtp(otp: String? = null): OtpResult<OtpMeta>
    suspend fun activate(optId: Long, passcode: String?): OtpResult<OtpActivateResult?>
    suspend fun confirmCreateOtp(token: String?): OtpResult<Boolean?>
    suspend fun getOtpList(): OtpResult<List<Otp>?>
    /**
     * Returns a bare Boolean rather than OtpResult, so callers cannot tell a failed lookup apart
     * from a negative answer.
     */
    suspend fun otpIsDisabled(): Boolean
    suspend fun deleteOtp(id: Long, code: String?): OtpResult<Boolean?>
    suspend fun confirmDeleteOtp(token: String?): OtpResult<Boolean?>
    fun getUserEmail(): String

}
