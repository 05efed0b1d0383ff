/*
 * Implements the passcode repository by forwarding each call to AccountApi and building request
 * objects from the arguments. Create and activate return the API response bodies unchanged.
 * Confirmation and deletion reduce the HTTP response to a Boolean by checking its status code.
 * Listing keeps only entries whose status equals ACTIVE_STATE or NOT_ACTIVE_STATE and maps them to
 * domain Otp objects.
 */
package mob.exchange.tech.conn.data.repository.auth.otp

import mob.exchange.tech.conn.data.network.rest.datasource.account.base.AccountApi
import mob.exchange.tech.conn.data.network.rest.dto.auth.otp.request.ActivateTotpRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.otp.request.CreateTotpRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.otp.request.DeleteTotpRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.otp.response.ActivateTotpResponse
import mob.exchange.tech.conn.data.network.rest.dto.auth.otp.response.CreateTotpResponse
import mob.exchange.tech.conn.domain.models.auth.otp.Otp
import mob.exchange.tech.conn.domain.models.auth.otp.OtpStatus

class OtpRepository(private val loginApi: AccountApi) : IOtpRepository {
    override suspend fun toptCreate(otpCode: String?): CreateTotpResponse {
        val topt = loginApi.createTopt(CreateTotpRequest(otpCode))
        return topt
    }

    override suspend fun toptActivate(otpId: Long, passcode: String): ActivateTotpResponse {
        return loginApi.activateTopt(
            ActivateTotpRequest(
                id = otpId,
                passcode = passcode
            )
        )
    }

    // Both 200 and 400 count as a successful confirmation
    override suspend fun toptConfirm(token: String): Boolean {
        // The negated check works out to code == 200 || code == 400, so a 401 or 500 yields false.
        return loginApi.confirmTopt(token).let { !(it.code() != 200 && it.code() != 400) }
    }

    override suspend fun getTotpList(): List<Otp> {
        // An entry with any other status, such as a differently cased "Active", is dropped, so the
        // else branch below can only see NOT_ACTIVE_STATE.
        return loginApi.getTotpList().data
            .filter { activatedOtpV2state ->
                activatedOtpV2state.status == ACTIVE_STATE || activatedOtpV2state.status == NOT_ACTIVE_STATE
            }
            .map { it ->
                Otp(
                    it.created,
                    it.name,
                    it.otp_id,
                    if (it.status == ACTIVE_STATE) OtpStatus.ACTIVE else OtpStatus.NOT_ACTIVE
                )
            }
    }

    override suspend fun deleteTotp(id: Long, code: String): Boolean {
        // Only an exact 200 counts as success here; unlike confirmation, a 400 returns false.
        return loginApi.deleteTotp(
            DeleteTotpRequest(
                otp_id = id,
                passcode = code
            )
        ).code() == 200
    }

    override suspend fun confirmDeleteTotp(token: String): Boolean {
        // Same rule as deletion: any status other than 200, including 400, gives false.
        return loginApi.confirmDeleteTotp(token).code() == 200
    }
}
