package mob.exchange.tech.conn.ui.fragments.kyc.proof_of_address

private const val PERMISSIONS_REQUEST_CODE = 123
private const val REQUEST_CAMERA = 1
private const val REQUEST_GALLERY = 12
/**
 * Size bounds for a picked photo: 10 * 1024 * 1024 = 10485760 bytes upper, 512 * 1024 = 524288
 * bytes lower.
 */
private const val MAX_PHOTO_SIZE = 10 * 1024 * 1024 // 10MiB
private const val MIN_PHOTO_SIZE = 512 * 1024 // 512KiB
