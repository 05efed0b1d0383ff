/*
 * Declares the suspend operations for the life of time-based one-time passcodes: creating one,
 * activating it with a passcode, confirming by token, listing existing ones, and deleting in two
 * steps.
 */
package mob.exchange.tech.conn.data.repository.auth.otp

import mob.exchange.tech.conn.data.network.rest.dto.auth.otp.response.ActivateTotpResponse
import mob.exchange.tech.conn.data.network.rest.dto.auth.otp.response.CreateTotpResponse
import mob.exchange.tech.conn.domain.models.auth.otp.Otp

interface IOtpRepository {
    /**
     * otpCode defaults to null, so callers may start creation without a code.
     */
    suspend fun toptCreate(otpCode: String? = null): CreateTotpResponse
    suspend fun toptActivate(otpId: Long, passcode: String): ActivateTotpResponse
    suspend fun toptConfirm(token: String): Boolean
    suspend fun getTotpList(): List<Otp>
    suspend fun deleteTotp(id: Long, code: String): Boolean
    suspend fun confirmDeleteTotp(token: String): Boolean
}
