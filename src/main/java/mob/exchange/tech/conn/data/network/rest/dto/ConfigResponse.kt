/*
 * Carries one symbol's leverage settings across Android components as a Parcelable. writeToParcel
 * and CREATOR must agree field by field, the symbol string first and then seven flag and value
 * pairs in constructor order, so adding or moving a field means changing both sides together.
 */
package mob.exchange.tech.conn.data.network.rest.dto

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Margin or futures leverage settings of one symbol. The limit fields feed the buying power and
 * position cap of the leverage dialog; each may be missing.
 */
data class ConfigResponse(
    val symbol: String,
    @SerializedName("max_initial_leverage") val maxInitialLeverage: Double? = null,
    @SerializedName("margin_call_leverage_mul") val marginCallLeverageMul: Double? = null,
    @SerializedName("liquidation_leverage_mul") val liquidationLeverageMul: Double? = null,
    @SerializedName("limit_base") val limitBase: Double? = null,
    @SerializedName("limit_power") val limitPower: Double? = null,
    @SerializedName("unlimited_threshold") val unlimitedThreshold: Double? = null,
    @SerializedName("force_close_fee") val forceCloseFee: Double? = null
) : Parcelable {

    /**
     * Nothing written holds a file descriptor, so no content flags are reported.
     */
    override fun describeContents() = 0

    /** symbol first, then each nullable value after a 0/1 presence flag, as CREATOR reads them. */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(symbol)
        // This order must match the constructor order that createFromParcel reads; for example a
        // null limitBase beside a limitPower of 2.0 writes 0, then 1 and 2.0.
        listOf(maxInitialLeverage, marginCallLeverageMul, liquidationLeverageMul, limitBase, limitPower, unlimitedThreshold, forceCloseFee)
            .forEach { value ->
                parcel.writeInt(if (value == null) 0 else 1)
                // A null writes only its flag, with no placeholder double after it.
                value?.let(parcel::writeDouble)
            }
    }

    companion object {
        /**
         * Only a flag of 1 consumes a double, mirroring the write side.
         */
        private fun Parcel.readNullableDouble(): Double? = if (readInt() == 0) null else readDouble()

        @JvmField
        val CREATOR: Parcelable.Creator<ConfigResponse> = object : Parcelable.Creator<ConfigResponse> {
            override fun createFromParcel(parcel: Parcel) = ConfigResponse(
                parcel.readString()!!,
                parcel.readNullableDouble(),
                parcel.readNullableDouble(),
                parcel.readNullableDouble(),
                parcel.readNullableDouble(),
                parcel.readNullableDouble(),
                parcel.readNullableDouble(),
                parcel.readNullableDouble()
            )

            override fun newArray(size: Int): Array<ConfigResponse?> = arrayOfNulls(size)
        }
    }
}
