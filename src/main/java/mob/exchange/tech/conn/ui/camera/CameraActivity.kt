package mob.exchange.tech.conn.ui.camera

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.repository.kyc.identity.filestorage.IKycPhotoStorage
import mob.exchange.tech.conn.utils.extensions.showToast
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

/**
 * Takes a KYC photo into the file the caller prepared in the uploaded files storage (named by the
 * "key_image_name" extra). The camera device itself writes that file; the shutter returns
 * RESULT_OK with the file path once the file holds a picture, back returns RESULT_CANCELED.
 */
class CameraActivity : AppCompatActivity() {

    private val viewModel: CameraViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        // This is set on every onCreate, so the shutter checks the storage's current picture file,
        // not one passed in the intent.
        viewModel.pictureFile = get<IKycPhotoStorage>(named("kycUploadedFiles")).getPictureFile()
        findViewById<View>(R.id.btnCameraShutter)!!.setOnClickListener {
            // A tap before the file holds a picture shows an error and leaves the screen open.
            if (viewModel.isPictureTaken()) {
                setResult(Activity.RESULT_OK, Intent()
                    .putExtra(KEY_IMAGE_NAME, intent.getStringExtra(KEY_IMAGE_NAME))
                    .putExtra(KEY_IMAGE_PATH, viewModel.pictureFile?.absolutePath))
                finish()
            } else {
                showToast(R.string.something_went_wrong)
            }
        }
        findViewById<View>(R.id.btnCameraClose)!!.setOnClickListener {
            // A cancel carries no extras, so callers must not read a path from it.
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    companion object {
        const val KEY_IMAGE_NAME = "key_image_name"
        const val KEY_IMAGE_PATH = "key_image_path"
    }
}
