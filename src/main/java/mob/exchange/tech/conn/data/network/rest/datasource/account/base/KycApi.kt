/*
 * Declares the Retrofit HTTP endpoints for a user's KYC record. They cover creating, reading,
 * updating and submitting the record for verification; uploading, fetching and deleting selfie,
 * address and identity document images; resetting a rejected status; and saving, checking and
 * deleting a mobile phone number. Every method is a suspend function that takes an Authorization
 * header value. getKycFields, getKycStatus and getAllKycPhotos return the Gson-parsed body
 * directly, so a non-2xx reply is thrown as an exception, while the others return Response so the
 * caller checks the status itself. KycClient builds the implementation.
 */
package mob.exchange.tech.conn.data.network.rest.datasource.account.base

import mob.exchange.tech.conn.data.network.rest.dto.kyc.KycCreateRequest
import mob.exchange.tech.conn.data.network.rest.dto.kyc.KycFieldsResponse
import mob.exchange.tech.conn.data.network.rest.dto.kyc.KycStatusResponse
import mob.exchange.tech.conn.data.network.rest.dto.kyc.KycUpdateRequest
import mob.exchange.tech.conn.data.network.rest.dto.kyc.identity.KycPhotoInfo
import mob.exchange.tech.conn.data.network.rest.dto.kyc.identity.KycPhotoInfoList
import mob.exchange.tech.conn.data.network.rest.dto.kyc.mobile.KycSaveMobileRequest
import mob.exchange.tech.conn.data.network.rest.dto.kyc.mobile.KycVerifyMobileRequest
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface KycApi {

    // Creates an empty KYC record
    @POST("/kyc/create")
    suspend fun createKyc(
        @Body request: KycCreateRequest = KycCreateRequest(),
        @Header("Authorization") bearerHeader: String = ""
    ): Response<Unit>


    @GET("/kyc/user")
    suspend fun getKycFields(
        @Header("Authorization") bearerHeader: String = ""
    ): KycFieldsResponse

    @GET("/kyc/status")
    suspend fun getKycStatus(
        @Header("Authorization") bearerHeader: String = ""
    ): KycStatusResponse


    /**
     * The request object is sent as the JSON body through the client's Gson converter.
     */
    @POST("/kyc/update")
    suspend fun updateKyc(
        @Body request: KycUpdateRequest,
        @Header("Authorization") bearerHeader: String = ""
    ): Response<Unit>

    /**
     * Sends no body, so only the header and the path reach the server.
     */
    @POST("/kyc/request_verification")
    suspend fun requestKyc(
        @Header("Authorization") bearerHeader: String = ""
    ): Response<Unit>



    @GET("/kyc/documents/user_docs")
    suspend fun getAllKycPhotos(
        @Header("Authorization") bearerHeader: String = ""
    ): KycPhotoInfoList

    /**
     * The part annotation has no name, so the caller's MultipartBody.Part must already carry its
     * form field name and file name; the KycPhotoInfo is only in Response.body() when the upload
     * succeeds.
     */
    @Multipart
    @POST("/kyc/documents/selfie_doc")
    suspend fun uploadSelfiePhoto(
        @Part image: MultipartBody.Part,
        @Header("Authorization") bearerHeader: String = ""
    ): Response<KycPhotoInfo>

    /**
     * Without a leading slash, Retrofit resolves this path against the base URL's path, whereas
     * the slash-prefixed upload path resolves from the host root. The two match only when the base
     * URL has no path. The id is sent as the file_id query parameter.
     */
    @DELETE("kyc/documents/selfie_doc")
    suspend fun deleteSelfie(
        @Query("file_id") id: Int,
        @Header("Authorization") bearerHeader: String = ""
    ): Response<Unit>


    /**
     * Returns the raw image bytes as a ResponseBody, which the caller must read and close.
     */
    @GET("kyc/documents/selfie_doc")
    suspend fun getSelfie(
        @Query("file_id") id: Int,
        @Header("Authorization") bearerHeader: String = ""
    ): Response<ResponseBody>


    @Multipart
    @POST("/kyc/documents/address_doc")
    suspend fun uploadAddressPhoto(
        @Part image: MultipartBody.Part,
        @Header("Authorization") bearerHeader: String = ""
    ): Response<KycPhotoInfo>

    @DELETE("kyc/documents/address_doc")
    suspend fun deleteAddress(
        @Query("file_id") id: Int,
        @Header("Authorization") bearerHeader: String = ""
    ): Response<Unit>


    @GET("kyc/documents/address_doc")
    suspend fun getAddress(
        @Query("file_id") id: Int,
        @Header("Authorization") bearerHeader: String = ""
    ): Response<ResponseBody>


    @Multipart
    @POST("/kyc/documents/identity_doc")
    suspend fun uploadIdentityPhoto(
        @Part image: MultipartBody.Part,
        @Header("Authorization") bearerHeader: String = ""
    ): Response<KycPhotoInfo>

    @DELETE("kyc/documents/identity_doc")
    suspend fun deleteIdentity(
        @Query("file_id") id: Int,
        @Header("Authorization") bearerHeader: String = ""
    ): Response<Unit>


    @GET("kyc/documents/identity_doc")
    suspend fun getIdentity(
        @Query("file_id") id: Int,
        @Header("Authorization") bearerHeader: String = ""
    ): Response<ResponseBody>


    @POST("/kyc/reset_rejected_status")
    suspend fun resetRejectedStatus(
        @Header("Authorization") bearerHeader: String = ""
    ): Response<Unit>


    @POST("/kyc/save_mobile_phone")
    suspend fun saveMobile(
        @Body request: KycSaveMobileRequest,
        @Header("Authorization") bearerHeader: String = ""
    ): Response<Unit>

    /**
     * Posts the verify request as JSON, and the outcome can be read only from the Response status
     * code.
     */
    @POST("/kyc/check_mobile_phone")
    suspend fun verifyMobileCode(
        @Body request: KycVerifyMobileRequest,
        @Header("Authorization") bearerHeader: String = ""
    ): Response<Unit>

    /**
     * Like resetRejectedStatus, this sends no body and reports its result only through the
     * Response status.
     */
    @POST("/kyc/delete_mobile_phone")
    suspend fun deleteMobile(
        @Header("Authorization") bearerHeader: String = ""
    ): Response<Unit>


}
