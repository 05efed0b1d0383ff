package mob.exchange.tech.conn.ui.fragments.kyc.steps.identity

private const val PERMISSIONS_REQUEST_CODE = 123
private const val REQUEST_CAMERA = 1
private const val REQUEST_GALLERY = 12
/**
 * Bounds for photo file size.
 */
private const val MIN_PHOTO_SIZE = 500_000
private const val MAX_PHOTO_SIZE = 10_000_000
