package mob.exchange.tech.conn.ui.camera

import androidx.lifecycle.ViewModel
import java.io.File

/**
 * Holds the file a KYC photo goes to (the absolute path the caller prepared); the photo is taken
 * once that file holds a picture.
 */
class CameraViewModel(private val picturePath: String? = null) : ViewModel() {

    val pictureFile: File? get() = picturePath?.takeIf { it.isNotEmpty() }?.let { File(it) }

    fun isPictureTaken(): Boolean = pictureFile?.let { it.isFile && it.length() > 0 } ?: false
}
