/*
 * Identity step data, filled only when at least one identity photo and at least one selfie exist.
 */
package mob.exchange.tech.conn.domain.models.kyc

data class KycIdentity(
    val identity: ArrayList<KycPhoto> = arrayListOf(),
    val selfie: ArrayList<KycPhoto> = arrayListOf(),
) : KycFillingChecker {

    override fun isFilled(): Boolean {
        return identity.isNotEmpty() && selfie.isNotEmpty()
    }
}
