/*
 * Declares the suspending password operations: starting recovery for an email address, setting a
 * new password with a token, and changing it using the old password.
 */
package mob.exchange.tech.conn.data.repository.auth.password

import mob.exchange.tech.conn.data.network.rest.dto.auth.password.change.ChangePasswordApiResult
import mob.exchange.tech.conn.data.network.rest.dto.auth.password.reset.ResetPasswordApiResult

interface IPasswordRepository {
    suspend fun recoveryPassword(email: String): ResetPasswordApiResult
    suspend fun setPassword(token: String, newPassword: String): ResetPasswordApiResult
    suspend fun changePassword(oldPassword: String, newPassword: String): ChangePasswordApiResult
}
