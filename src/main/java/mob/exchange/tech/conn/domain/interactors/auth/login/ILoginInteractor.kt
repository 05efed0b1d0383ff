/*
 * Suspending login contract: sign in by email, password and optional one-time code, or by access
 * token, each returning a LoginResult, plus a logged-in check.
 */
package mob.exchange.tech.conn.domain.interactors.auth.login

import mob.exchange.tech.conn.domain.models.auth.login.LoginResult

interface ILoginInteractor {

    suspend fun login(email: String, password: String, otp: String? = null): LoginResult

    suspend fun loginWithApiKeys(accessToken: String, email: String? = null): LoginResult

    suspend fun userIsLogged(): Boolean
}
