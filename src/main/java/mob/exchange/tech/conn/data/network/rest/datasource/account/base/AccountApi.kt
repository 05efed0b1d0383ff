/*
 * Declares the account and authentication endpoints as suspend Retrofit calls: login,
 * registration, email confirmation, password reset and change, TOTP management and API-key
 * creation and deletion. Methods returning Response<T> let the caller read the status code and
 * error body. Methods returning a DTO directly throw HttpException on a non-2xx reply. Calls that
 * need a session take the Authorization header value as an explicit argument, so the caller has to
 * build and pass it for each request.
 */
package mob.exchange.tech.conn.data.network.rest.datasource.account.base

import kotlin.Unit

import mob.exchange.tech.conn.data.network.rest.dto.auth.api_keys.create.CreateApiKeysRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.api_keys.create.CreateApiKeysResponse
import mob.exchange.tech.conn.data.network.rest.dto.auth.api_keys.delete.DeleteApiKeysRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.login.request.ChangeRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.login.request.LoginBackupRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.login.request.LoginOtpRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.login.request.LoginRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.login.request.ResetRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.login.request.UpdateRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.login.response.LoginResponse
import mob.exchange.tech.conn.data.network.rest.dto.auth.otp.request.ActivateTotpRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.otp.request.CreateTotpRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.otp.request.DeleteTotpRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.otp.response.ActivateTotpResponse
import mob.exchange.tech.conn.data.network.rest.dto.auth.otp.response.CreateTotpResponse
import mob.exchange.tech.conn.data.network.rest.dto.auth.otp.response.TotpListResponse
import mob.exchange.tech.conn.data.network.rest.dto.auth.signup.ResendRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.signup.SignupRequest

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface AccountApi
{
    // auth, authOtp and authBackup all post to the same path and differ only in the request body
    // type. Each yields a LoginResponse wrapped in Response, so the caller can tell a failed login
    // from a successful one by status.
    @POST("/account/auth")
    suspend fun auth( @Body login: LoginRequest ): Response<LoginResponse>

    @POST("/account/auth")
    suspend fun authOtp( @Body login: LoginOtpRequest ): Response<LoginResponse>

    @POST("/account/auth")
    suspend fun authBackup( @Body login: LoginBackupRequest ): Response<LoginResponse>

    // A Response<Unit> discards the body, so only the status and headers matter to the caller.
    @POST("/account/register")
    suspend fun register( @Body register: SignupRequest ): Response<Unit>

    @GET("/account/email/confirm")
    suspend fun confirmEmail( @Query( "token" ) token: String ): Response<Unit>

    // Without a leading slash this path resolves relative to the base URL's path, while the other
    // paths here resolve from the host root.
    @POST( "account/email/confirm/resend" )
    suspend fun resendEmail( @Body resendBody: ResendRequest ): Response<Unit>

    // With Response<Void> the body is always null on success, and the outcome is read from the
    // status code.
    @POST("/account/password/reset")
    suspend fun resetPassword( @Body reset: ResetRequest ): Response<Void>

    @POST("/account/password/set")
    suspend fun changePassword( @Body body: ChangeRequest ): Response<Void>

    // The caller passes the Authorization header value. If the argument is omitted, the interface
    // default is sent instead.
    @POST("/account/password/update")
    suspend fun updatePassword(
        @Body           updateRequest: UpdateRequest,
        @Header( "Authorization" ) bearerHeader : String = ""
    ): Response<Void>

    // Returns the DTO directly, so a rejected request throws instead of returning a Response.
    @POST("/account/totp/create")
    suspend fun createTopt(
        @Body           request     : CreateTotpRequest,
        @Header( "Authorization" ) bearerHeader : String = ""
    ): CreateTotpResponse

    @POST("/account/totp/activate")
    suspend fun activateTopt(
        @Body           request     : ActivateTotpRequest,
        @Header( "Authorization" ) bearerHeader : String = ""
    ): ActivateTotpResponse

    // Confirms with a token carried in the query string; the request has no body and no
    // Authorization header.
    @GET("/account/totp/confirm")
    suspend fun confirmTopt( @Query( "token" ) token: String ): Response<Void>

    @GET("/account/totp/list")
    suspend fun getTotpList(
        @Header( "Authorization" ) bearerHeader: String = ""
    ): TotpListResponse

    // Needs the session header, while the follow-up confirmDeleteTotp only carries a query token.
    @POST("/account/totp/delete")
    suspend fun deleteTotp(
        @Body           body: DeleteTotpRequest,
        @Header( "Authorization" ) bearerHeader: String = ""
    ): Response<Void>

    @GET("/account/totp/delete/confirm")
    suspend fun confirmDeleteTotp( @Query( "token" ) token: String ): Response<Void>

    // Posts a CreateApiKeysRequest and receives a CreateApiKeysResponse wrapped in Response, so
    // the caller can check the status before reading the body.
    @POST("/api-key")
    suspend fun getApiKeys(
        @Body   request         : CreateApiKeysRequest,
        @Header("Authorization" ) bearerHeader: String = ""
    ): Response<CreateApiKeysResponse>

    @POST("/api-key/delete")
    suspend fun deleteApiKeys(
        @Body           body    : DeleteApiKeysRequest,
        @Header("Authorization" ) bearerHeader: String = ""
    ): Response<Unit>
}
