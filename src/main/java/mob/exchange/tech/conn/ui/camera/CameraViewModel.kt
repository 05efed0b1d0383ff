package mob.exchange.tech.conn.ui.camera

import androidx.lifecycle.ViewModel
import java.io.File

/**
 * Holds the file a KYC photo goes to (the one the caller prepared); the photo is taken once that
 * file holds a picture.
 */
class CameraViewModel : ViewModel() {

    var pictureFile: File? = null

    /**
     * A missing file, an empty file or a directory counts as not taken.
     */
    fun isPictureTaken(): Boolean = pictureFile?.let { it.isFile && it.length() > 0 } ?: false
}
