/*
 * Drives capturing a KYC photo with the in-app CameraActivity and copies the result into the
 * shared Pictures collection. A caller sets the photo type with prepareForPhotoType, launches the
 * intent from getCameraPictureIntent, and then passes the activity result to handleCameraResult.
 * The storage object holds the current picture file across these calls, so the provider itself
 * keeps only the photo type. A canceled capture clears both the file and the type.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.steps.identity.photo_provider

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.repository.kyc.identity.filestorage.IKycPhotoStorage
import mob.exchange.tech.conn.domain.models.kyc.KycPhotoType
import mob.exchange.tech.conn.ui.camera.CameraActivity
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.extensions.showToast
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CameraPictureProvider(
    private val uploadedFilesStorage: IKycPhotoStorage
) {

    /**
     * Null means no type has been chosen, or the last capture was canceled. File naming then falls
     * back to a generic prefix.
     */
    private var _photoType: KycPhotoType? = null
    val photoType: KycPhotoType? get() = _photoType

    init {
        uploadedFilesStorage.preparePhotos()
    }

    /**
     * Clears any file left from an earlier capture so that a stale picture is not returned for the
     * new type.
     */
    fun prepareForPhotoType(type: KycPhotoType) {
        _photoType = type
        uploadedFilesStorage.setPictureFile(null)
    }

    /**
     * Returns null after reporting through ErrorWrapper when the file cannot be created or any
     * exception is thrown, so callers must check before launching. On success the created file's
     * name goes in the "key_image_name" extra.
     */
    fun getCameraPictureIntent(context: Context): Intent? {
        uploadedFilesStorage.setPictureFile(null)
        return try {
            val intent = Intent(context, CameraActivity::class.java)
            val fileImagePair = createInternalPictureFile()
            val fileImageName = fileImagePair?.first
            uploadedFilesStorage.setPictureFile(fileImagePair?.second)
            if (uploadedFilesStorage.getPictureFile() == null) {
                ErrorWrapper.onError(Throwable("picture is not created"), ERROR_TAG)
                null
            } else {
                // putExtra returns the same Intent, so this branch yields the launch intent as the
                // try expression's value.
                intent.putExtra("key_image_name", fileImageName)
            }
        } catch (e: Exception) {
            ErrorWrapper.onError(e, ERROR_TAG)
            null
        }
    }

    /**
     * On RESULT_OK the picture is also copied to the gallery, through MediaStore on Android Q and
     * later and by a direct file write before that. The returned file is whatever storage still
     * holds, so an OK result with no file shows a toast and returns null.
     */
    fun handleCameraResult(activity: Activity, resultCode: Int): File? {
        if (resultCode == Activity.RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                addPictureToGallery(activity)
            } else {
                addPictureToGalleryLegacy(activity)
            }
            if (uploadedFilesStorage.getPictureFile() == null) {
                activity.showToast(R.string.something_went_wrong)
            }
        } else {
            uploadedFilesStorage.setPictureFile(null)
            _photoType = null
        }
        return uploadedFilesStorage.getPictureFile()
    }

    private fun createInternalPictureFile(): Pair<String, File?>? {
        // Uses second resolution, and Locale.ROOT keeps the digits ASCII whatever the device
        // locale.
        val timeStamp: String =
            SimpleDateFormat("yyyyMMdd_HH_mm_ss", Locale.ROOT).format(Date())
        return try {
            val photoNameType = when (photoType) {
                KycPhotoType.IDENTITY -> "Identity"
                KycPhotoType.ADDRESS -> "Address"
                KycPhotoType.SELFIE -> "Selfie"
                else -> "kycPhoto"
            }
            // For SELFIE this yields a name such as Selfie_yyyyMMdd_HH_mm_ss.jpg, with the pattern
            // filled from the current time. A null type gives the kycPhoto_ prefix.
            val fileNameImg = "${photoNameType}_${timeStamp}.jpg"
            fileNameImg to uploadedFilesStorage.writePhotoToStorage(fileNameImg)
        } catch (e: Exception) {
            ErrorWrapper.onError(e, ERROR_TAG)
            null
        }
    }

    /**
     * This is the pre-Q path. It writes a copy into a subfolder of the public Pictures directory,
     * named by a string resource, and then broadcasts a media-scan request so the copy gets
     * indexed.
     */
    private fun addPictureToGalleryLegacy(activity: Activity) {
        val pictureFile = uploadedFilesStorage.getPictureFile() ?: return
        val dirGenerated = activity.getString(R.string.label_generated)
        val storageDir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            dirGenerated
        )
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
        val newFile = File(storageDir, pictureFile.name)
        // The whole source file is read into memory and then written in one call. Both streams are
        // closed by use, even on failure.
        FileOutputStream(newFile).use { fos ->
            FileInputStream(pictureFile).use { fis ->
                fos.write(fis.readBytes())
            }
        }
        Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).also { mediaScanIntent ->
            val contentUri = Uri.fromFile(newFile)
            mediaScanIntent.data = contentUri
            activity.sendBroadcast(mediaScanIntent)
        }
    }

    /**
     * This is the Q-and-later path. It inserts a MediaStore row whose RELATIVE_PATH points to the
     * same Pictures subfolder the legacy path uses, then writes the bytes to the returned URI. A
     * null resolver, URI or stream skips the copy without an error.
     */
    private fun addPictureToGallery(activity: Activity) {
        val pictureFile = uploadedFilesStorage.getPictureFile() ?: return
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, pictureFile.name)
        values.put(MediaStore.Images.Media.DISPLAY_NAME, pictureFile.name)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        // DATE_ADDED is stored in seconds, hence the division of milliseconds by 1000.
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        val directory =
            Environment.DIRECTORY_PICTURES + "/" +
                    activity.getString(R.string.label_generated)
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory)
        val resolver = activity.contentResolver ?: return
        val uri = resolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
        ) ?: return
        val outputStream = resolver.openOutputStream(uri)
        outputStream?.use {
            it.write(pictureFile.readBytes())
        }
    }

    companion object {
        /**
         * Tag passed with every error this provider reports to ErrorWrapper.
         */
        const val ERROR_TAG = "kycTakePhotoFromCamera"
    }

}
