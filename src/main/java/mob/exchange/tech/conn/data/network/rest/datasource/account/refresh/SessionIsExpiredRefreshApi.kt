/*
 * Implements SessionApi with no network, so every plain token refresh returns an HTTP 420 error
 * response with a small JSON body.
 */
package mob.exchange.tech.conn.data.network.rest.datasource.account.refresh

import mob.exchange.tech.conn.data.network.rest.dto.auth.session.RefreshOtpRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.session.RefreshRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.session.RefreshResponse

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.ResponseBody.Companion.toResponseBody

import retrofit2.Response

// Test double whose token refresh always fails with 420.
class SessionIsExpiredRefreshApi: SessionApi {

    /**
     * Response.error makes isSuccessful false and body() null. Callers can read the JSON text only
     * through errorBody().
     */
    override suspend fun refreshToken(request: RefreshRequest): Response<RefreshResponse> {
        return Response.error(
            420,
            ERROR_BODY.toResponseBody("application/json".toMediaTypeOrNull())
        )
    }

    override suspend fun refreshToken(request: RefreshOtpRequest): Response<RefreshResponse> {
        TODO("Not yet implemented")
    }

    override suspend fun revoke(bearerHeader: String): Response<Unit> {
        TODO("Not yet implemented")
    }
}

/**
 * The code field carries the same 420 as the HTTP status returned above.
 */
private const val ERROR_BODY = "{\"code\":420,\"message\":\"\"}"
