/*
 * Address form state that counts as filled once the first address line, city, postcode and country
 * are set; the second address line is not checked.
 */
package mob.exchange.tech.conn.domain.models.kyc

import mob.exchange.tech.conn.domain.models.common.single_event.OneTimeData

class KycAddress(
    val addressFirst: String = "",
    val addressSecond: String = "",
    val city: String = "",
    val postcode: String = "",
    val country: IsoCountry? = null,
    saveResult: ArrayList<KycSaveAddressResult> = arrayListOf(),
) : KycFillingChecker {

    /**
     * The constructor's list is exposed only through this OneTimeData wrapper.
     */
    val saveResult: OneTimeData<ArrayList<KycSaveAddressResult>> = OneTimeData(saveResult)

    override fun isFilled(): Boolean {
        return addressFirst.isNotEmpty() && city.isNotEmpty() && postcode.isNotEmpty() && country != null
    }
}
