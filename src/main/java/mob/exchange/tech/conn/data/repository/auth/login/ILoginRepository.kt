/*
 * Declares the login operations: password login, its OTP and backup-code follow-ups, and fetching
 * API keys with an access token. Each one suspends and returns a LoginApiResult.
 */
package mob.exchange.tech.conn.data.repository.auth.login

import mob.exchange.tech.conn.domain.models.auth.login.LoginApiResult

interface ILoginRepository {
    suspend fun login(email: String, password: String): LoginApiResult
    suspend fun loginOtp(email: String, password: String, otp: String): LoginApiResult
    suspend fun loginBackup(email: String, password: String, backupOtp: String): LoginApiResult
    suspend fun getApiKeys(accessToken: String): LoginApiResult
}
