/*
 * Exchanges an OTP and the stored session for a new access token and session, and saves both in
 * Settings. Every outcome, including thrown exceptions, comes back as a KycBaseResult instead of
 * propagating.
 */
package mob.exchange.tech.conn.domain.interactors.kyc

import mob.exchange.tech.conn.data.network.rest.datasource.account.refresh.SessionApi
import mob.exchange.tech.conn.data.network.rest.dto.auth.session.RefreshOtpRequest
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.domain.models.kyc.KycBaseResult
import retrofit2.HttpException

class KycSessionInteractor(
        private val api: SessionApi
) {

    suspend fun refreshKycSession(otp: String): KycBaseResult<Boolean> = try {
        val response = api.refreshToken(
                RefreshOtpRequest(session = Settings.getSession(), passcode = otp)
        )
        // Only status 200 counts as success; any other code, including other 2xx codes, becomes an
        // HttpException result.
        if (response.code() == 200) {
            // Missing body fields are stored as empty strings, which overwrites the previous token
            // and session.
            Settings.setAccessToken(response.body()?.access_token.orEmpty())
            Settings.setSession(response.body()?.session.orEmpty())
            KycBaseResult(true)
        } else {
            KycBaseResult(HttpException(response))
        }
    } catch (e: Exception) {
        KycBaseResult(e)
    }

}
