/*
 * Carries the values a KYC verification screen shows as one immutable snapshot. Every field has a
 * default (empty strings, empty lists, INIT status, address not available), so a snapshot can be
 * built from only the fields that are known.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.verification

import mob.exchange.tech.conn.domain.models.kyc.KycPhoto
import mob.exchange.tech.conn.domain.models.kyc.KycStatus

data class KycUiVerification(
    val status: KycStatus = KycStatus.INIT,
    val phone: String = "",
    val fullName: String = "",
    val date: String = "",
    val citizenship: String = "",
    val address_1: String = "",
    val address_2: String = "",
    val city: String = "",
    val postcode: String = "",
    val county: String = "",
    val documents: ArrayList<KycPhoto> = arrayListOf(),
    val addressIsAvailable: Boolean = false,
    val addressPhotos: ArrayList<KycPhoto> = arrayListOf(),
    val comment: String = ""
)
