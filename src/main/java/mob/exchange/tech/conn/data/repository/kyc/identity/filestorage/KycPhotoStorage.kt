/*
 * Stores KYC photos in a folder under the app's files directory. Each photo has a full-quality
 * copy with the F prefix and a compressed copy whose name starts with its original size in
 * megabytes. With processing on, writePhotoToStorage saves the bytes, straightens the image by its
 * EXIF orientation and compresses it through a temp file. It then renames the result and deletes
 * the full-quality copy. Every lookup lists the directory again, so no file index is cached, and
 * preparePhotos deletes files that the given photo list no longer names.
 */
package mob.exchange.tech.conn.data.repository.kyc.identity.filestorage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

import androidx.exifinterface.media.ExifInterface

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale

import mob.exchange.tech.conn.data.network.rest.dto.kyc.identity.KycPhotoInfoList

class KycPhotoStorage(
    context: Context,
    dirName: String
) : IKycPhotoStorage {

    /**
     * Created once at construction; mkdir makes only this last level and relies on filesDir
     * already existing.
     */
    private val dir =
        File(getOutputDirectory(context), dirName).apply {
            if (!exists()) mkdir()
        }

    /**
     * Only held for callers through the getter and setter; no other method here reads it.
     */
    private var pictureFile: File? = null
    /**
     * Set by the first prune; after that, an empty list no longer triggers deletion.
     */
    private var isPhotoPrepared = false

    override fun getPictureFile(): File? {
        return pictureFile
    }

    override fun setPictureFile(pictureFile: File?) {
        this.pictureFile = pictureFile
    }

    override fun preparePhotos(photoInfoList: KycPhotoInfoList) {
        val documentTypeNames = HashSet<String>()
        documentTypeNames.addAll(photoInfoList.identity.map { it.name })
        documentTypeNames.addAll(photoInfoList.selfie.map { it.name })
        documentTypeNames.addAll(photoInfoList.address.map { it.name })

        // On the first call even an empty list runs the prune, and it then deletes every file in
        // the folder; later calls with an empty list leave the directory alone.
        if (documentTypeNames.isNotEmpty() || !isPhotoPrepared) {
            isPhotoPrepared = true

            val localFiles = (dir.listFiles()?.toHashSet() ?: hashSetOf())

            // Full quality files are named "F<name>", compressed ones "<size>____<name>"
            localFiles.forEach { file: File ->
                val photoName = when {
                    // The prefix test runs first, so a name starting with F counts as full quality
                    // even if it also holds the separator; files matching neither pattern map to
                    // an empty name and are removed unless the list holds an empty name.
                    file.name.startsWith(FULL_QUALITY_PHOTO) -> {
                        file.name.substringAfter("$FULL_QUALITY_PHOTO")
                    }
                    file.name.contains(PHOTO_SIZE_SEPARATOR) -> {
                        file.name.substringAfter("$PHOTO_SIZE_SEPARATOR")
                    }
                    else -> {
                        ""
                    }
                }

                if (!documentTypeNames.contains(photoName)) {
                    file.delete()
                }
            }
        }
    }

    override fun getFullQualityPhoto(name: String): File? {
        return dir.listFiles()?.firstOrNull {
            // Compares the text after the first F anywhere in each file name, so "Fselfie" matches
            // "selfie"; the first match in listing order wins, and the result is null when nothing
            // matches or the directory cannot be listed.
            it.name.substringAfter(FULL_QUALITY_PHOTO, "") == name
        }
    }

    override fun getLowQualityPhoto(name: String): File? {
        return dir.listFiles()?.firstOrNull {
            // Same scan on the text after the first separator, so "1.9____selfie" matches
            // "selfie".
            it.name.substringAfter(PHOTO_SIZE_SEPARATOR, "") == name
        }
    }

    override fun createLowQualityPhoto(name: String): File? {
        val fullQualityPhoto = getFullQualityPhoto(name)

        return if (fullQualityPhoto != null) {
            // Compression deletes the full-quality file when it finishes, so after this call only
            // the compressed copy remains; the input stream is closed inside.
            writePhotoToStorageWithCompression(
                name,
                FileInputStream(fullQualityPhoto)
            )
        } else {
            null
        }
    }

    override fun getPhotoSize(name: String): String {
        val file = getLowQualityPhoto(name)
        // Returns the size label before the separator, "1.9" for "1.9____selfie", or an empty
        // string when no compressed copy exists.
        return file?.name?.substringBefore(PHOTO_SIZE_SEPARATOR, "").orEmpty()
    }

    override fun photoIsExist(name: String): Boolean {
        return getLowQualityPhoto(name) != null || getFullQualityPhoto(name) != null
    }

    override fun deleteFullQualityPhoto(name: String) {
        getFullQualityPhoto(name)?.delete()
    }

    override fun deleteLowQualityPhoto(name: String) {
        getLowQualityPhoto(name)?.delete()
    }

    override fun writePhotoToStorage(name: String, bytesStream: InputStream?, withProcessing: Boolean): File? {
        return try {
            // Always targets the full-quality name; with a null stream, the bytes already at this
            // path are used as they are.
            val file = File(dir, "$FULL_QUALITY_PHOTO$name")

            if (bytesStream != null) {
                // readBytes holds the whole image in memory before writing; use closes both the
                // input stream and the output stream.
                bytesStream.use { bytes ->
                    FileOutputStream(file)
                        .use { outputStream ->
                            outputStream.write(bytes.readBytes())
                        }
                }
            }

            if (withProcessing) {
                // Rotation rewrites the full-quality file in place first, so the compressed copy
                // made from it is upright.
                rotatePhoto(file)
                writePhotoToStorageWithCompression(name, FileInputStream(file))
            }

            file
        } catch (e: IOException) {
            null
        }
    }

    private fun writePhotoToStorageWithCompression(
        lowQualityFileName: String,
        bytesStream: InputStream?
    ): File {
        // The compressed copy is built in "<name>temp" and is renamed only when finished.
        val tempWithCompressFile =
            File(dir, "$lowQualityFileName$TEMP_TAG")

        if (bytesStream != null) {
            bytesStream.use { bytes ->
                FileOutputStream(tempWithCompressFile)
                    .use { outputStream ->
                        outputStream.write(bytes.readBytes())
                    }
            }
        }

        return compress(tempWithCompressFile, lowQualityFileName)
    }

    private fun compress(
        tempFile: File,
        fileName: String
    ): File {
        // The label comes from the uncompressed temp file, so it records the original size:
        // 2,000,000 bytes give 1953 whole KB, and 1953 / 1024 = 1.907 gives the label "1.9".
        val photoSize = getPhotoSize(tempFile)
        // Photos over 1.5 MB get a gentler first pass at quality 50, and smaller ones are tried at
        // 10.
        val quality = if (tempFile.length() > PHOTO_SIZE_1_5_MB) {
            50
        } else {
            10
        }

        val stream = ByteArrayOutputStream()
        BitmapFactory.decodeFile(tempFile.absolutePath, BitmapFactory.Options())
            .compress(Bitmap.CompressFormat.JPEG, quality, stream)

        // A trial result under 300 KB is thrown away and the untouched temp file goes to stepwise
        // compression instead; otherwise the trial bytes replace the temp file.
        return if (stream.toByteArray().size < PHOTO_SIZE_0_3_MB) {
            compressWithLittleSteps(tempFile, fileName)
        } else {
            FileOutputStream(tempFile).use { it.write(stream.toByteArray()) }

            val newFile =
                File(dir, getNewFileNameWithPhotoSize(fileName, photoSize))

            tempFile.renameTo(newFile)

            // Drops the full-quality copy so only the sized compressed file is left for this name.
            deleteFullQualityPhoto(fileName)

            newFile
        }
    }

    private fun compressWithLittleSteps(
        tempFile: File,
        fileName: String
    ): File {
        val photoSize = getPhotoSize(tempFile)
        // Files up to 0.5 MB are kept unchanged and are only renamed.
        if (tempFile.length() > PHOTO_SIZE_0_5_MB) {
            var length = tempFile.length()
            var quality = 100

            val stream = ByteArrayOutputStream()
            // Each pass re-encodes the original temp file at a lower quality until the output
            // drops under 0.5 MB. For example, a 2 MB file goes to quality 80; an output of 1.2 MB
            // then takes it to 70, and an output of 700 KB to 65.
            while (length >= PHOTO_SIZE_0_5_MB) {
                stream.flush()
                // Resetting keeps only the latest encoding in the buffer, and that encoding is
                // what gets written at the end.
                stream.reset()
                quality -= getCompressionStep(length)

                BitmapFactory.decodeFile(tempFile.absolutePath, BitmapFactory.Options())
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream)

                length = stream.toByteArray().size.toLong()
            }

            FileOutputStream(tempFile).use { it.write(stream.toByteArray()) }
        }

        val newFile = File(dir, getNewFileNameWithPhotoSize(fileName, photoSize))
        tempFile.renameTo(newFile)

        deleteFullQualityPhoto(fileName)

        return newFile
    }

    private fun getCompressionStep(photoSize: Long): Int {
        return when {
            photoSize > PHOTO_SIZE_1_5_MB -> {
                20
            }
            photoSize > PHOTO_SIZE_1_0_MB -> {
                10
            }
            else -> {
                5
            }
        }
    }

    private fun rotatePhoto(pictureFile: File) {
        // A file that is no image fails as an IOException, so writePhotoToStorage returns null.
        val photo = BitmapFactory.decodeFile(pictureFile.absolutePath)
            ?: throw IOException("Cannot decode ${pictureFile.name}")
        val ei = ExifInterface(pictureFile.absolutePath)
        // A missing tag reads as undefined, and only the three rotation values change the matrix,
        // so normal or flipped photos stay unrotated.
        val orientation = ei.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_UNDEFINED
        )

        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        }

        // The bitmap is re-encoded at quality 100 over the same file even when the matrix is the
        // identity.
        Bitmap.createBitmap(
            photo,
            0,
            0,
            photo.width,
            photo.height,
            matrix,
            true
        ).compress(
            Bitmap.CompressFormat.JPEG,
            100,
            FileOutputStream(pictureFile)
        )
    }

    private fun getPhotoSize(file: File): String {
        // Dividing the Long by 1024 first truncates to whole KB, and Locale.US keeps a dot as the
        // decimal mark on every device locale; 1,572,864 bytes give "1.5".
        return "%.1f".format(Locale.US, (file.length() / 1024).toFloat() / 1024)
    }

    private fun getNewFileNameWithPhotoSize(name: String, size: String): String {
        return "$size$PHOTO_SIZE_SEPARATOR$name"
    }

    private fun getOutputDirectory(context: Context): File {
        // Uses the app's private internal storage.
        return context.filesDir
    }
}
