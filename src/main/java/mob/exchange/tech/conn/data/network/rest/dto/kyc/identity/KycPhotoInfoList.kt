package mob.exchange.tech.conn.data.network.rest.dto.kyc.identity

/**
 * The user's uploaded documents, grouped by kind.
 */
data class KycPhotoInfoList(
    val identity: ArrayList<KycPhotoInfo> = arrayListOf(),
    val selfie: ArrayList<KycPhotoInfo> = arrayListOf(),
    val address: ArrayList<KycPhotoInfo> = arrayListOf()
)
