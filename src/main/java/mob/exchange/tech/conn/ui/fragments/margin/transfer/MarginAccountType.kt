/*
 * Account kind for a margin transfer. Spot is the default, and the type can be passed in bundles.
 */
package mob.exchange.tech.conn.ui.fragments.margin.transfer

import android.os.Parcelable

@kotlinx.parcelize.Parcelize
sealed class MarginAccountType : Parcelable {
        object Spot : MarginAccountType()
        object Derivatives : MarginAccountType()

        companion object {
                fun default(): MarginAccountType = Spot
        }
}
