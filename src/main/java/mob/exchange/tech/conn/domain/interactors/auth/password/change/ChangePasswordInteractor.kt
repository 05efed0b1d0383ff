/*
 * Changes the user's password. Both passwords are first checked locally with verifySignupPassword,
 * and the repository is called only if both pass. The API result is then mapped onto a
 * ChangePasswordResult.
 */
package mob.exchange.tech.conn.domain.interactors.auth.password.change

import mob.exchange.tech.conn.data.network.rest.dto.auth.password.change.ChangeApiCancel
import mob.exchange.tech.conn.data.network.rest.dto.auth.password.change.ChangeApiError
import mob.exchange.tech.conn.data.network.rest.dto.auth.password.change.ChangeApiSuccess
import mob.exchange.tech.conn.data.network.rest.dto.auth.password.change.ChangeApiWrongPassword
import mob.exchange.tech.conn.data.repository.auth.password.IPasswordRepository
import mob.exchange.tech.conn.domain.models.auth.password.change.ChangeCancelled
import mob.exchange.tech.conn.domain.models.auth.password.change.ChangeError
import mob.exchange.tech.conn.domain.models.auth.password.change.ChangePasswordResult
import mob.exchange.tech.conn.domain.models.auth.password.change.ChangeSuccess
import mob.exchange.tech.conn.domain.models.auth.password.change.NewPasswordIncorrect
import mob.exchange.tech.conn.domain.models.auth.password.change.OldPasswordIncorrect
import mob.exchange.tech.conn.utils.verifySignupPassword

class ChangePasswordInteractor(private val passwordRepository: IPasswordRepository) :
    IChangePasswordInteractor {

    override suspend fun change(oldPassword: String, newPassword: String): ChangePasswordResult {

        // A local check failure here returns the same OldPasswordIncorrect as a server
        // wrong-password reply, so callers cannot tell the two apart. The old password is checked
        // first, so if both passwords fail, only this result is returned.
        if (!verifySignupPassword(oldPassword)) return OldPasswordIncorrect

        if (!verifySignupPassword(newPassword)) return NewPasswordIncorrect

        // This when expression has no else branch, so a new API result type must be mapped here
        // before the code compiles.
        return when (val result = passwordRepository.changePassword(oldPassword, newPassword)) {
            is ChangeApiSuccess -> ChangeSuccess
            is ChangeApiWrongPassword -> OldPasswordIncorrect
            is ChangeApiError -> ChangeError(message = result.message, e = result.e)
            is ChangeApiCancel -> ChangeCancelled
        }
    }
}
