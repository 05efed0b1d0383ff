/*
 * Declares the Retrofit session endpoints for refreshing an access token, validating a one-time
 * password and revoking a session.
 */
package mob.exchange.tech.conn.data.network.rest.datasource.account.refresh

import mob.exchange.tech.conn.data.network.rest.dto.auth.session.RefreshOtpRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.session.RefreshRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.session.RefreshResponse

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface SessionApi {
    /**
     * The leading slash resolves this path from the host root and drops any path part of the base
     * URL.
     */
    @POST("/session/access_token/refresh")
    suspend fun refreshToken(@Body request: RefreshRequest): Response<RefreshResponse>

    /**
     * Overloads the method above. The body type selects the endpoint, and both return
     * RefreshResponse.
     */
    @POST("/session/totp/validate")
    suspend fun refreshToken(@Body request: RefreshOtpRequest): Response<RefreshResponse>

    /**
     * Callers may omit the Authorization header value, in which case the default is sent.
     */
    @POST("/session/revoke")
    suspend fun revoke(@Header("Authorization") bearerHeader: String = ""): Response<Unit>
}
