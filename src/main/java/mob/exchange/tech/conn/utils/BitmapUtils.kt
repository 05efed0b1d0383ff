/*
 * Loads, orients, scales and JPEG-encodes bitmaps. getBitmap reads a content URI's bounds first to
 * pick a sample size, decodes a downsampled mutable bitmap, and hands it to handleRotation, which
 * turns it upright by its EXIF orientation. getJPGLessThanMaxSize shrinks a bitmap through
 * getResizedBitmapLessThanMaxSize when its pixel count passes a budget built from COMPRESSED_RATIO
 * and perPixelDataSize. It then lowers JPEG quality until the bytes fit.
 */
package mob.exchange.tech.conn.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.sqrt
import timber.log.Timber

object BitmapUtils {

    const val COMPRESSED_RATIO = 13
    const val perPixelDataSize = 4

    /**
     * Returns a rotated copy and recycles src, so src must not be used afterwards.
     */
    private fun rotateImage(src: Bitmap, degree: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degree)
        val rotatedImage = Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
        src.recycle()
        return rotatedImage
    }


    /**
     * ORIENTATION_NORMAL returns the same bitmap, and -270 for ROTATE_90 equals a 90-degree turn.
     * Undefined or flipped orientations get a 0-degree copy that still recycles the input.
     */
    @Throws(IOException::class)
    fun handleRotation(bitmap: Bitmap, fileDescriptor: FileDescriptor) : Bitmap {
        val exif = ExifInterface(fileDescriptor)
        val rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
        return when (rotation) {
            ExifInterface.ORIENTATION_NORMAL -> bitmap
            ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(bitmap, 180f)
            ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(bitmap, -270f)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(bitmap, -90f)
            else -> rotateImage(bitmap, 0f)
        }
    }

    /**
     * The divisor grows by one while both halved sides still reach the request: 1000x2000 against
     * 400x400 gives halves 500 and 1000, passes at 1, fails at 2 since 250 < 400, and returns 2.
     */
    private fun BitmapFactory.Options.calculateInSampleSize(
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        // Raw height and width of image
        val (height: Int, width: Int) = outHeight to outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {

            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            while (halfHeight / inSampleSize >= reqHeight
                && halfWidth / inSampleSize >= reqWidth
            ) {
                inSampleSize++
            }
        }

        return inSampleSize
    }

    fun getBitmap(context: Context, uri: Uri, width: Int = 400, height: Int = 400): Bitmap? {

        val parcelFileDescriptor = context.contentResolver.openFileDescriptor(uri, "r")
        val fileDescriptor = parcelFileDescriptor!!.fileDescriptor
        val rect = Rect(0, 0, 0, 0)

        return BitmapFactory.Options().run {
            // This first pass only fills outWidth and outHeight, allocating no pixels.
            inJustDecodeBounds = true
            BitmapFactory.decodeFileDescriptor(fileDescriptor, rect, this)

            // Calculate inSampleSize
            inSampleSize = calculateInSampleSize(width, height)

            // Decode bitmap with inSampleSize set
            inJustDecodeBounds = false
            inMutable = true
            val image = BitmapFactory.decodeFileDescriptor(fileDescriptor, rect, this) ?: return@run null
            handleRotation(image, fileDescriptor)
        }?.also {
            parcelFileDescriptor.close()
        }
    }

    fun encodeImage(bm: Bitmap, quality: Int = 70): ByteArray {
        val baos = ByteArrayOutputStream()
        bm.compress(Bitmap.CompressFormat.JPEG, quality, baos)
        return baos.toByteArray()
    }

    /**
     * Replaces any existing file with a quality-100 JPEG; write errors are logged, not thrown.
     */
    fun saveImage(finalBitmap: Bitmap, file: File) {
        if (file.exists()) {
            file.delete()
        }

        try {
            val out = FileOutputStream(file)
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
            out.close()

        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * maxSize is in kilobytes, so 100 gives 102400 bytes and a budget of 332800 pixels. The loop
     * re-encodes at falling quality until the bytes fit or quality reaches 30. The last encoding
     * is returned even if it is still too large.
     */
    fun getJPGLessThanMaxSize(image: Bitmap, maxSize: Int): ByteArray {
        var encodeQuality = 100
        val maxBytes = (maxSize * 1024)
        val imagePixels = image.width * image.height

        val resizedImage = if (imagePixels > maxBytes * COMPRESSED_RATIO / perPixelDataSize) {
            getResizedBitmapLessThanMaxSize(image, maxSize)
        } else {
            image
        }

        val baos = ByteArrayOutputStream()
        do {
            // Drop the previous attempt so only the current encoding is measured and returned
            baos.reset()
            resizedImage.compress(Bitmap.CompressFormat.JPEG, encodeQuality, baos)
            val currentSize = baos.toByteArray().size

            // This is integer division, so an encoding smaller than the raw pixel data gives 0 and
            // a step of 10.
            val sizeRate = (currentSize / (resizedImage.width * resizedImage.height * perPixelDataSize)).toFloat()

            encodeQuality -= when {
                sizeRate > 12 -> 1
                sizeRate > 10.4 -> 5
                else -> 10
            }

            encodeQuality = encodeQuality.coerceIn(30, 100)
        } while (currentSize > maxBytes && encodeQuality > 30)

        return baos.toByteArray()
    }

    /**
     * The new height is the square root of the pixel budget divided by the aspect ratio: a 4:3
     * image with maxSize 100 gets height 499 and width 665.
     */
    fun getResizedBitmapLessThanMaxSize(image: Bitmap, maxSize: Int): Bitmap {
        val aspectRatio = image.width / image.height.toFloat()
        val maxBytes = (maxSize * 1024)
        val maxBytesRatio = maxBytes * COMPRESSED_RATIO / perPixelDataSize

        val maxHeight = sqrt(maxBytesRatio / aspectRatio).toInt()
        val maxWidth = (maxHeight * aspectRatio).toInt()

        return Bitmap.createScaledBitmap(image, maxWidth, maxHeight, true)
    }
}
