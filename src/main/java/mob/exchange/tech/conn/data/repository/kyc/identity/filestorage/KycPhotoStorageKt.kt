/*
 * Shared name markers and byte limits for photo storage; 1572864 is 1.5 × 1024 × 1024 bytes.
 */
package mob.exchange.tech.conn.data.repository.kyc.identity.filestorage

const val FULL_QUALITY_PHOTO = "F"
const val TEMP_TAG = "temp"
const val PHOTO_SIZE_SEPARATOR = "____"
const val PHOTO_SIZE_1_5_MB = 1572864
const val PHOTO_SIZE_1_0_MB = 1048576
const val PHOTO_SIZE_0_5_MB = 524288
const val PHOTO_SIZE_0_3_MB = 307200
