package mob.exchange.tech.conn.domain.interactors.auth.password.change

import mob.exchange.tech.conn.domain.models.auth.password.change.ChangePasswordResult

/**
 * Entry point for changing the password of the signed-in user.
 */
interface IChangePasswordInteractor {

    /**
     * Check if [oldPassword] is correct.
     * Try to change old password to [newPassword] if [oldPassword] was an old user password.
     */
    suspend fun change(oldPassword: String, newPassword: String): ChangePasswordResult
}
