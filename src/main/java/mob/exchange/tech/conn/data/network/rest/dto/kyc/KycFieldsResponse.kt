/*
 * Holds the JSON fields of a KYC response, with Gson mapping each snake_case key to a camelCase
 * property through its @SerializedName annotation. Every property is nullable and defaults to
 * null. Because every parameter has a default, Kotlin also generates a no-argument constructor, so
 * a key missing from the JSON leaves its property null. An explicit JSON null gives null too.
 */
package mob.exchange.tech.conn.data.network.rest.dto.kyc

import com.google.gson.annotations.SerializedName

/**
 * As a data class, equals, hashCode and copy use all 29 properties. Callers must treat null as
 * "absent" for every field. For example, a Boolean? flag such as identityConfirmed can be tested
 * with == true, which makes both null and false count as not confirmed.
 */
data class KycFieldsResponse(
    @SerializedName("birthday")
    val birthday: String? = null,

    @SerializedName("poa_visible")
    val poaVisible: Boolean? = null,

    @SerializedName("country")
    val country: String? = null,

    @SerializedName("has_document_selfie")
    val hasDocumentSelfie: Boolean? = null,

    @SerializedName("selfie_count")
    val selfieCount: Int? = null,

    @SerializedName("city")
    val city: String? = null,

    @SerializedName("address_1")
    val address1: String? = null,

    @SerializedName("address_2")
    val address2: String? = null,

    @SerializedName("address_confirmed")
    val addressConfirmed: Boolean? = null,

    @SerializedName("selfie_confirmed")
    val selfieConfirmed: Boolean? = null,

    @SerializedName("has_document_identity")
    val hasDocumentIdentity: Boolean? = null,

    @SerializedName("last_undeletable_utility_bill")
    val lastUndeletableUtilityBill: Int? = null,

    @SerializedName("mobile_phone")
    val mobilePhone: String? = null,

    @SerializedName("mobile_phone_country_code")
    val mobilePhoneCountryCode: String? = null,

    @SerializedName("state")
    val state: String? = null,

    @SerializedName("identity_type")
    val identityType: String? = null,

    @SerializedName("first_name")
    val firstName: String? = null,

    @SerializedName("email")
    val email: String? = null,

    @SerializedName("mobile_confirmed")
    val mobileConfirmed: Boolean? = null,

    @SerializedName("zip")
    val zip: String? = null,

    @SerializedName("last_undeletable_identity")
    val lastUndeletableIdentity: Int? = null,

    @SerializedName("last_name")
    val lastName: String? = null,

    @SerializedName("last_undeletable_selfie")
    val lastUndeletableSelfie: Int? = null,

    @SerializedName("tax_id")
    val taxId: String? = null,

    @SerializedName("address_count")
    val addressCount: Int? = null,

    @SerializedName("has_document_address")
    val hasDocumentAddress: Boolean? = null,

    @SerializedName("identity_confirmed")
    val identityConfirmed: Boolean? = null,

    @SerializedName("nationality")
    val nationality: String? = null,

    @SerializedName("identity_count")
    val identityCount: Int? = null,
)
