/*
 * Lets the user pick an image through the system content picker and copies it into app storage.
 * Callers set the photo type with prepareForPhotoType, launch getGalleryPictureIntent, and then
 * pass the result to handleGalleryResult. That method reads the picked URI, looks up its display
 * name and writes the stream through the storage object. Unlike the camera provider, this class
 * keeps the resulting file in its own field, not in the storage.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.steps.identity.photo_provider

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.repository.kyc.identity.filestorage.IKycPhotoStorage
import mob.exchange.tech.conn.domain.models.kyc.KycPhotoType
import mob.exchange.tech.conn.utils.extensions.showToast
import java.io.File

class GalleryPictureProvider(
    private val uploadedFilesStorage: IKycPhotoStorage
) {

    private var _photoType: KycPhotoType? = null
    val photoType: KycPhotoType? get() = _photoType

    init {
        uploadedFilesStorage.preparePhotos()
    }

    fun prepareForPhotoType(type: KycPhotoType) {
        _photoType = type
        pictureFile = null
    }

    fun getGalleryPictureIntent(): Intent {
        return Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
        }
    }

    /**
     * A canceled pick, or a result that carries no URI, clears both the file and the type and
     * returns null.
     */
    fun handleGalleryResult(activity: Activity, resultCode: Int, data: Intent?): File? {
        val filePath = data?.data
        if (resultCode == Activity.RESULT_OK && filePath != null) {
            saveImageToInternalStorage(activity, filePath)
        } else {
            pictureFile = null
            _photoType = null
        }
        return pictureFile
    }

    private fun saveImageToInternalStorage(activity: Activity, photoUri: Uri) {
        // Keeps only the last path segment of the reported name and rejects "." and "..", so the
        // name carries no directory part. When the name is missing or rejected, an empty name is
        // passed to storage as is.
        val originalFileName = getFileName(activity, photoUri)
            ?.let { File(it).name }
            ?.takeIf { it != "." && it != ".." } ?: ""
        val inputStream = activity.contentResolver.openInputStream(photoUri)
        pictureFile = uploadedFilesStorage.writePhotoToStorage(originalFileName, inputStream)
        if (pictureFile == null) {
            activity.showToast(R.string.something_went_wrong)
        }
    }

    /**
     * Returns null when the query yields no cursor. Otherwise it reads DISPLAY_NAME from the first
     * row and closes the cursor through use.
     */
    private fun getFileName(activity: Activity, uri: Uri): String? {
        val cursor = activity.contentResolver.query(uri, null, null, null, null)
        return cursor?.use {
            val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            it.moveToFirst()
            it.getString(nameIndex)
        }
    }

    private var pictureFile: File? = null

}
