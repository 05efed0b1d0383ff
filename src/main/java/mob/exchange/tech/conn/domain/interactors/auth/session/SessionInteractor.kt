/*
 * Keeps the stored session and access JWTs current. refresh reads both tokens from Settings,
 * checks the session token's expiry first and the access token's second, and calls the repository
 * only when the session is still valid but the access token has passed. It then writes the new
 * pair back to Settings. Both expiry checks go through isExpire, which reads the shared
 * ClockProvider clock.
 */
package mob.exchange.tech.conn.domain.interactors.auth.session

import com.auth0.android.jwt.JWT

import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.repository.auth.session.ISessionRepository
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.domain.models.auth.session.RefreshSessionResult
import mob.exchange.tech.conn.utils.date.ClockProvider

import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId

open class SessionInteractor(
    val repository: ISessionRepository
) : ISessionInteractor {

    override suspend fun refresh(): RefreshSessionResult {

        // A token that cannot be parsed gives a plain refresh = false with no expired flag. A
        // token without an exp claim becomes 0L, and isExpire treats that as expired.
        val sessionExpire = try {
            JWT(Settings.getSession()).expiresAt?.time ?: 0L
        } catch (exception: Exception){
            return RefreshSessionResult(refresh = false)
        }

        if (isExpire(sessionExpire))
            return RefreshSessionResult(refresh = false, sessionIsExpired = true)


        val accessExpire = try {
            JWT(Settings.getAccessToken()).expiresAt?.time ?: 0L
        } catch (exception: Exception){
            return RefreshSessionResult(refresh = false)
        }

        // An access token that is still valid needs no network call, so the repository is not
        // contacted.
        if (!isExpire(accessExpire))
            return RefreshSessionResult(refresh = false)


        return try {
            val refresh = repository.refresh()

            // Both tokens are replaced together, and only when the repository returns a result. A
            // null result or a thrown exception leaves the stored tokens as they were.
            if (refresh != null) {
                Settings.setAccessToken(refresh.access_token)
                Settings.setSession(refresh.session)
                RefreshSessionResult(refresh = true)
            } else {
                RefreshSessionResult(refresh = false)
            }
        } catch (exception: Exception) {
            return RefreshSessionResult(refresh = false)
        }
    }

    /**
     * Keys are deleted before revoke is called. If deleteKeys fails, revoke is never attempted.
     */
    override suspend fun logout(): Boolean {
        repository.deleteKeys().let {
            if (!it)
                return false
        }

        repository.revoke().let {
            if (!it)
                return false
        }

        return true
    }

    /**
     * Converts the epoch millis to a UTC LocalDateTime and compares it with the current time from
     * ClockProvider.clock. For example, 0L maps to the start of 1970, so it is always in the past.
     */
    private fun isExpire(timeInMilli: Long): Boolean{
        val time = LocalDateTime.ofInstant(
            Instant.ofEpochMilli(timeInMilli),
            ZoneId.of("UTC")
        )
        return LocalDateTime.now(ClockProvider.clock).isAfter(time)
    }

    /**
     * Reads the cached login flag and falls back to false when no value is cached.
     */
    override suspend fun userIsLogged(): Boolean
        = RXCache.isLogined.getValue()?.value ?: false
}
