/*
 * Wraps IOtpRepository calls so that the suspend OTP operations return an OtpResult instead of
 * throwing. Each call sets one of three outcomes: a result, isCancelled for coroutine
 * cancellation, or error for any other exception. activate also recognises a wrong-code HTTP reply
 * and reports it as a result. otpIsDisabled builds on getOtpList, and the email comes from
 * Settings rather than the repository.
 */
package mob.exchange.tech.conn.domain.interactors.auth.otp

import java.util.concurrent.CancellationException

import mob.exchange.tech.conn.data.repository.auth.otp.IOtpRepository
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.domain.models.auth.otp.Otp
import mob.exchange.tech.conn.domain.models.auth.otp.OtpActivateResult
import mob.exchange.tech.conn.domain.models.auth.otp.OtpMeta
import mob.exchange.tech.conn.domain.models.auth.otp.OtpResult

import retrofit2.HttpException

/**
 * Matched as a substring of the HTTP 400 error body in activate, so any body containing this text
 * counts as a wrong code.
 */
private const val ACTIVATE_WRONG_CODE = "otp is not valid"

class OtpInteractor(
    private val optRepository: IOtpRepository,
) : IOtpInteractor {

    override suspend fun createOtp(otp: String?): OtpResult<OtpMeta> {
        try {
            // otp is passed on as given, even when null, while the other methods turn a null
            // argument into an empty string first.
            val optMeta = optRepository.toptCreate(otp)
            return OtpResult(
                result = OtpMeta(
                    backupCode = optMeta.backup_password,
                    otpId = optMeta.otp_id,
                    link = optMeta.otp_link
                )
            )
        } catch (e: CancellationException) {
            // This catch must come before the Exception catch because CancellationException is a
            // subclass of Exception. Swapped, a cancelled coroutine would be reported as an error.
            return OtpResult(isCancelled = true)
        } catch (e: Exception) {
            return OtpResult(error = e)
        }
    }

    override suspend fun activate(optId: Long, passcode: String?): OtpResult<OtpActivateResult?> {
        try {
            // A null passcode is sent as "", so the server rejects it rather than the call failing
            // locally.
            val token = optRepository.toptActivate(otpId = optId, passcode = passcode.orEmpty())
            return OtpResult(result = OtpActivateResult(accessToken = token.access_token))
        } catch (e: CancellationException) {
            return OtpResult(isCancelled = true)
        } catch (e: Exception) {
            // retrofit exception
            if (e is HttpException) {
                // A missing response or body yields "", which cannot contain the wrong-code
                // marker, so such a 400 falls through to the generic error.
                val strErr = e.response()?.errorBody()?.string() ?: ""
                // A 400 whose body contains the wrong-code marker is reported as a normal result
                // with wrongOtp set, not as an error, so callers can ask for the code again.
                if (e.code() == 400 && strErr.contains(ACTIVATE_WRONG_CODE)) {
                    // wrong code
                    return OtpResult(result = OtpActivateResult(wrongOtp = true))
                }

                // For example, a 500 whose body is "fail" becomes an error with the message "500:
                // fail" and the original exception as its cause.
                return OtpResult(error = Throwable(message = "${e.code()}: $strErr", cause = e))
            }

            return OtpResult(error = e)
        }
    }

    override suspend fun confirmCreateOtp(token: String?): OtpResult<Boolean?> {
        try {
            val result = optRepository.toptConfirm(token = token.orEmpty())
            return OtpResult(result)
        } catch (e: CancellationException) {
            return OtpResult(isCancelled = true)
        } catch (e: Exception) {
            return OtpResult(error = e)
        }
    }

    override suspend fun getOtpList(): OtpResult<List<Otp>?> {
        try {
            return OtpResult(
                result = optRepository.getTotpList()
            )
        } catch (e: CancellationException) {
            return OtpResult(isCancelled = true)
        } catch (e: Exception) {
            return OtpResult(error = e)
        }
    }

    override suspend fun otpIsDisabled(): Boolean {
        // True only when the list loads and is empty. An error or cancellation leaves result null,
        // giving false.
        return getOtpList().result?.isEmpty() == true
    }

    override suspend fun deleteOtp(id: Long, code: String?): OtpResult<Boolean?> {
        try {
            return OtpResult(
                result = optRepository.deleteTotp(id = id, code = code.orEmpty())
            )
        } catch (e: CancellationException) {
            return OtpResult(isCancelled = true)
        } catch (e: Exception) {
            return OtpResult(error = e)
        }
    }

    override suspend fun confirmDeleteOtp(token: String?): OtpResult<Boolean?> {
        try {
            return OtpResult(
                result = optRepository.confirmDeleteTotp(token = token.orEmpty())
            )
        } catch (e: CancellationException) {
            return OtpResult(isCancelled = true)
        } catch (e: Exception) {
            return OtpResult(error = e)
        }
    }

    override fun getUserEmail(): String {
        // Synchronous and independent of the repository, so it never produces an OtpResult.
        return Settings.getUserEmail()
    }
}
