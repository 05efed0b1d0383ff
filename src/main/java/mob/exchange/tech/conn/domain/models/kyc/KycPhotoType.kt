/*
 * Names the three kinds of KYC photo a KycPhoto can hold.
 */
package mob.exchange.tech.conn.domain.models.kyc

enum class KycPhotoType {
    IDENTITY,
    SELFIE,
    ADDRESS
}
