/*
 * Runs the sign-up flow by validating input locally, then calling the sign-up repository and
 * mapping its API results onto domain results. Only signUp has side effects beyond the call: after
 * a successful send it stores the email and password in Settings. The login repository is held but
 * not used by these methods.
 */
package mob.exchange.tech.conn.domain.interactors.auth.signup

import mob.exchange.tech.conn.data.repository.auth.login.ILoginRepository
import mob.exchange.tech.conn.data.repository.auth.signup.ISignupRepository
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.domain.models.auth.signup.EmailIsConfirmed
import mob.exchange.tech.conn.domain.models.auth.signup.EmailTokenIsExpired
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpApiCancelJob
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpApiConfirmEmailTokenIsExpired
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpApiEmailIsConfirmed
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpApiEmailIsIncorrect
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpApiEmailIsSent
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpApiError
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpCancelJob
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpConfirmCancelJob
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpConfirmError
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpConfirmResult
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpEmailIsIncorrect
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpEmailIsSent
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpError
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpPasswordIsIncorrect
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpResult
import mob.exchange.tech.conn.utils.verifyEmail
import mob.exchange.tech.conn.utils.verifySignupPassword

class SignUpInteractor(
    private val signUpRepository: ISignupRepository,
    private val loginRepository: ILoginRepository
) : ISignUpInteractor {

    override suspend fun signUp(email: String, password: String, confirmPassword: String): SignUpResult {
        val isVerifyEmail = verifyEmail(email)
        // The password must pass the sign-up rules and also match its confirmation exactly. For
        // example, "Abc12345" confirmed as "abc12345" fails.
        val isVerifyPassword = verifySignupPassword(password) && password == confirmPassword
        // Email is checked first, so input where both fields are bad reports only
        // SignUpEmailIsIncorrect. Invalid input never reaches the repository.
        if (!isVerifyEmail)
            return SignUpEmailIsIncorrect
        if (!isVerifyPassword)
            return SignUpPasswordIsIncorrect
        return when (val result = signUpRepository.signUp(email, password)) {
            is SignUpApiCancelJob -> SignUpCancelJob
            is SignUpApiEmailIsIncorrect -> SignUpEmailIsIncorrect
            is SignUpApiEmailIsSent -> {
                // Credentials are persisted only once the server reports that the email was sent.
                // Rejected or cancelled sign-ups store nothing.
                Settings.saveEmail(email)
                Settings.savePassword(password)
                SignUpEmailIsSent
            }
            is SignUpApiError -> SignUpError(result.error, result.message)
            else -> SignUpError()
        }
    }

    /**
     * No local validation is done here; the email goes straight to the repository. An
     * incorrect-email result falls into the generic error branch.
     */
    override suspend fun resendEmail(email: String): SignUpResult =
        when (val result = signUpRepository.resendEmail(email)) {
            is SignUpApiCancelJob -> SignUpCancelJob
            is SignUpApiEmailIsSent -> SignUpEmailIsSent
            is SignUpApiError -> SignUpError(result.error, result.message)
            else -> SignUpError()
        }

    /**
     * Maps repository outcomes onto confirmation results. An expired token gets its own result so
     * callers can tell it apart from other failures.
     */
    override suspend fun confirmEmail(token: String): SignUpConfirmResult =
        when (val result = signUpRepository.confirmEmail(token)) {
            is SignUpApiCancelJob -> SignUpConfirmCancelJob
            is SignUpApiConfirmEmailTokenIsExpired -> EmailTokenIsExpired
            is SignUpApiEmailIsConfirmed -> EmailIsConfirmed
            is SignUpApiError -> SignUpConfirmError(result.error, result.message)
            else -> SignUpConfirmError()
        }
}
