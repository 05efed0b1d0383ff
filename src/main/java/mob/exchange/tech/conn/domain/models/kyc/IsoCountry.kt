/*
 * Parcelable country value with a name, two codes and a phone field, all defaulting to empty.
 */
package mob.exchange.tech.conn.domain.models.kyc

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class IsoCountry(
    val country: String = "",
    val codeV2: String = "",
    val codeV3: String = "",
    val phoneNumber: String = "",
) : Parcelable
