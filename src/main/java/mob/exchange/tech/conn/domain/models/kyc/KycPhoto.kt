/*
 * Describes one KYC document image, built from a server name and id or from a local file that
 * starts in progress with its megabyte size. The delete, upload and download flags change only
 * through the state properties, which keep at most one of them set.
 */
package mob.exchange.tech.conn.domain.models.kyc

import java.io.File
import java.util.Locale

class KycPhoto(progress: Boolean = false, error: Boolean = false, type: KycPhotoType) {

    var id = -1

    var file: File? = null

    var uploadedName = ""

    var name = ""

    var size = ""

    var isDelete = false
        private set

    var isUpload = false
        private set

    var isDownload = false
        private set

    var progress = false

    var error = false

    var type = KycPhotoType.IDENTITY

    constructor(name: String, id: Int, progress: Boolean, type: KycPhotoType) : this(
        progress,
        false,
        type
    ) {
        this.name = name
        this.id = id
    }

    constructor(file: File, type: KycPhotoType) : this(true, false, type) {
        this.file = file
        this.uploadedName = file.name
        this.name = this.uploadedName
        this.size = getFileSize(file)
    }

    init {
        this.progress = progress
        this.error = error
        this.type = type
    }

    /**
     * Each state setter clears the other two flags, so setting one state drops any earlier one.
     */
    var deleteState: Boolean get() = isDelete; set(flag) {
        this.isDelete = flag
        this.isUpload = false
        this.isDownload = false
    }

    var uploadState: Boolean get() = isUpload; set(flag) {
        this.isDelete = false
        this.isUpload = flag
        this.isDownload = false
    }

    var downloadState: Boolean get() = isDownload; set(flag) {
        this.isDelete = false
        this.isUpload = false
        this.isDownload = flag
    }

    /**
     * Whole kilobytes are taken by integer division before the second division, so 1,572,863 bytes
     * gives 1535 KB, then 1.499 MB, shown as "1.5".
     */
    fun getFileSize(file: File): String {
        return String.format(
            Locale.US,
            "%.1f",
            (file.length() / 1024).toFloat() / 1024
        )
    }
}
