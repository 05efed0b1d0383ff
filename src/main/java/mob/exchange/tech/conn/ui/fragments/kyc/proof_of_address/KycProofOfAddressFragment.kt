/*
 * Drives the proof-of-address step of KYC: the user picks or takes photos, each one passing a size
 * check before the view model uploads it, and a photo list shows them. The view model pushes a
 * full list state plus single add, update and remove events, which this fragment applies to the
 * list view and the Done button. Camera and gallery are launched through the two picture
 * providers, which must be prepared for a photo type before their intents are built. Back
 * navigation shows an exit dialog unless a photo is loaded or the step was force-closed.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.proof_of_address

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import java.io.File
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel as koinGetViewModel
import org.koin.core.qualifier.named
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.repository.kyc.identity.filestorage.IKycPhotoStorage
import mob.exchange.tech.conn.domain.models.kyc.KycPhoto
import mob.exchange.tech.conn.domain.models.kyc.KycPhotoType
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.animation.Animation
import mob.exchange.tech.conn.navigation.animation.SharedAnimation
import mob.exchange.tech.conn.ui.fragments.kyc.KycBaseFragment
import mob.exchange.tech.conn.ui.fragments.kyc.KycDeletePhotoDialog
import mob.exchange.tech.conn.ui.fragments.kyc.KycExitPhotoDialog
import mob.exchange.tech.conn.ui.fragments.kyc.KycUiState
import mob.exchange.tech.conn.ui.fragments.kyc.steps.identity.KycPhotoChooseDialog
import mob.exchange.tech.conn.ui.fragments.kyc.steps.identity.KycPhotoViewerFragment
import mob.exchange.tech.conn.ui.fragments.kyc.steps.identity.PhotoListView
import mob.exchange.tech.conn.ui.fragments.kyc.steps.identity.photo_provider.CameraPictureProvider
import mob.exchange.tech.conn.ui.fragments.kyc.steps.identity.photo_provider.GalleryPictureProvider
import mob.exchange.tech.conn.ui.views.ProgressButtonView
import mob.exchange.tech.conn.ui.views.ToolbarView
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible

class KycProofOfAddressFragment : KycBaseFragment(R.layout.fragment_kyc_proof_of_address),
    KycPhotoChooseDialog.PhotoChooseListener, KycExitPhotoDialog.ClickListener,
    KycDeletePhotoDialog.DeleteKycPhotoClickListener {

    /**
     * Set only by onCloseStep so that a later canGoBack returns true at once, without asking the
     * view model or showing the exit dialog.
     */
    private var isForceClose = false
    /**
     * Scroll offset saved in onPause and restored in onResume, so returning from the camera,
     * gallery or viewer keeps the user's place.
     */
    private var scrollViewY = 0
    /**
     * Lazy single instances, so the isAdded checks below can stop the same dialog from being added
     * twice on repeated taps.
     */
    private val exitDialog by lazy { KycExitPhotoDialog() }
    private val deleteDialog by lazy { KycDeletePhotoDialog() }
    private val viewModelDelegate by lazy {
        koinGetViewModel(KycProofOfAddressViewModel::class)
    }

    /**
     * Both providers get their storage from Koin under the same "kycUploadedFiles" qualifier, so
     * camera and gallery files go to one store.
     */
    private val cameraPictureProvider =
        CameraPictureProvider(getKoin().get<IKycPhotoStorage>(named("kycUploadedFiles")))

    private val galleryPictureProvider =
        GalleryPictureProvider(getKoin().get<IKycPhotoStorage>(named("kycUploadedFiles")))

    /**
     * The JvmName on the private function below keeps it from clashing with the JVM getter
     * getViewModel() that this property generates, so both return the same lazy instance.
     */
    override val viewModel: KycProofOfAddressViewModel get() = viewModelDelegate
    @JvmName("proofOfAddressViewModel") private fun getViewModel() = viewModelDelegate

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(requireView()) {
            findViewById<ToolbarView>(R.id.toolbar).setBtnBackClicked {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCProofOfAddressExitKYC)
                Navigation.goBack()
            }
            findViewById<AppCompatButton>(R.id.btnUploadAddress).setOnClickListener {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCProofOfAddressUpload)
                openPhotoChooseDialog()
            }
            findViewById<ProgressButtonView>(R.id.btnDone).setOnButtonClicked {
                Navigation.goBack()
            }
            val addressPhotoList = findViewById<PhotoListView>(R.id.addressPhotoList)
            // The dialog is shown with the photo so that its confirmation can come back through
            // onDeleteKycPhoto.
            addressPhotoList.setDeleteClickListener { photo ->
                if (!deleteDialog.isAdded) {
                    deleteDialog.showNow(childFragmentManager, photo)
                }
            }
            addressPhotoList.setReloadClickListener { photoName ->
                getViewModel().reloadAddressPhoto(photoName)
            }
            // A photo with no file gives an empty path, and then tapping it does nothing;
            // otherwise the viewer opens with a shared-element animation on the tapped view.
            addressPhotoList.setPhotoClickListener { photo, view ->
                val path = photo.file?.absolutePath ?: ""
                if (path.isNotEmpty()) {
                    val sharedAnimation = SharedAnimation(view, "kycPhotoImage", true)
                    Navigation.goForward(
                        KycPhotoViewerFragment.getInstance(path),
                        Animation(shared = sharedAnimation)
                    )
                }
            }
        }
        getViewModel().state.observe(viewLifecycleOwner) { state ->
            handleState(state)
        }
        // Each event payload is read through once, and only a non-null photo changes the list, so
        // the add, update and remove events stack on the list set by handleState.
        getViewModel().createdPhotoState.observe(viewLifecycleOwner) { data ->
            data.once?.let { photo ->
                requireView().findViewById<PhotoListView>(R.id.addressPhotoList).addPhoto(photo)
            }
        }
        getViewModel().updatedPhotoState.observe(viewLifecycleOwner) { data ->
            data.once?.let { photo ->
                requireView().findViewById<PhotoListView>(R.id.addressPhotoList).updatePhoto(photo)
            }
        }
        getViewModel().removedPhotoState.observe(viewLifecycleOwner) { data ->
            data.once?.let { photo ->
                requireView().findViewById<PhotoListView>(R.id.addressPhotoList).deletePhoto(photo)
            }
        }
        getViewModel().photoIsAlreadyExistState.observe(viewLifecycleOwner) { data ->
            data.doOnce { showToast(getString(R.string.file_is_exist)) }
        }
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<ScrollView>(R.id.scrollView).scrollTo(0, scrollViewY)
    }

    override fun onPause() {
        super.onPause()
        scrollViewY = requireView().findViewById<ScrollView>(R.id.scrollView).scrollY
    }

    /**
     * Three cases: force-closed returns true; a loaded photo calls onClose on the view model and
     * returns true; otherwise the exit dialog is shown (if not already added) and leaving is
     * blocked with false.
     */
    override fun canGoBack(): Boolean {
        return if (isForceClose) {
            true
        } else {
            if (getViewModel().photoIsLoaded) {
                getViewModel().onClose()
                true
            } else {
                if (!exitDialog.isAdded) {
                    exitDialog.showNow(childFragmentManager, null)
                }
                false
            }
        }
    }

    override fun onDeleteKycPhoto(photo: KycPhoto) {
        getViewModel().deleteAddressPhoto(photo)
    }

    private fun openPhotoChooseDialog() {
        KycPhotoChooseDialog.getInstance(KycPhotoType.ADDRESS).show(childFragmentManager, null)
    }

    /**
     * While a request is in progress the list and upload button are hidden behind the progress
     * bar. Once it is done, the whole list is replaced and Done is enabled only when it has at
     * least one photo, so an empty list leaves Done disabled.
     */
    private fun handleState(state: KycUiState<ArrayList<KycPhoto>>) {
        if (state.inProgress) {
            requireView().findViewById<ProgressBar>(R.id.addressProgress).visible()
            requireView().findViewById<PhotoListView>(R.id.addressPhotoList).gone()
            requireView().findViewById<AppCompatButton>(R.id.btnUploadAddress).gone()
        } else {
            requireView().findViewById<ProgressBar>(R.id.addressProgress).gone()
            requireView().findViewById<PhotoListView>(R.id.addressPhotoList).visible()
            requireView().findViewById<AppCompatButton>(R.id.btnUploadAddress).visible()
            requireView().findViewById<PhotoListView>(R.id.addressPhotoList)
                .setPhotos(state.state)
            requireView().findViewById<ProgressButtonView>(R.id.btnDone)
                .setButtonIsEnable(state.state.isNotEmpty())
        }
    }

    /**
     * Preparing the provider first is needed because the picked file is only resolved later in
     * onActivityResult through the same provider. A failure to start the picker shows a toast and
     * is reported instead of crashing.
     */
    override fun getPhotoFromDevice(photoType: KycPhotoType) {
        galleryPictureProvider.prepareForPhotoType(photoType)
        try {
            startActivityForResult(
                galleryPictureProvider.getGalleryPictureIntent(),
                GALLERY_REQUEST_CODE
            )
        } catch (e: Throwable) {
            showToast(R.string.something_went_wrong)
            ErrorWrapper.onError(e, "kycTakePhotoFromCamera")
        }
    }

    /**
     * The provider is prepared before the permission check, because when permissions are missing
     * the camera is opened later from onRequestPermissionsResult and needs the provider already
     * set up.
     */
    override fun getPhotoFromCamera(photoType: KycPhotoType) {
        cameraPictureProvider.prepareForPhotoType(photoType)
        if (permissionIsGranted()) {
            showCamera()
        }
    }

    override fun onCloseStep() {
        isForceClose = true
        getViewModel().onClose()
        Navigation.goBack()
    }

    /**
     * A result for either request code yields a file only when the provider can resolve one; a
     * null file, or one outside the size range, means nothing is uploaded. Other request codes go
     * to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            CAMERA_REQUEST_CODE -> {
                cameraPictureProvider.handleCameraResult(requireActivity(), resultCode)?.let { file ->
                    if (checkPhotoSize(file)) {
                        getViewModel().uploadAddressPhoto(file)
                    }
                }
            }
            GALLERY_REQUEST_CODE -> {
                galleryPictureProvider.handleGalleryResult(
                    requireActivity(),
                    resultCode,
                    data
                )?.let { file ->
                    if (checkPhotoSize(file)) {
                        getViewModel().uploadAddressPhoto(file)
                    }
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == CAMERA_AND_WRITE_PERMISSION_REQUEST_CODE) {
            // indexOf gives -1 for a permission missing from the array, and getOrNull(-1) is null,
            // so that permission counts as denied rather than throwing.
            val writeIndex = permissions.indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val cameraIndex = permissions.indexOf(Manifest.permission.CAMERA)
            val writeIsGranted = grantResults.getOrNull(writeIndex) == PackageManager.PERMISSION_GRANTED
            val cameraIsGranted = grantResults.getOrNull(cameraIndex) == PackageManager.PERMISSION_GRANTED
            // The camera opens only when both permissions are granted; otherwise a separate toast
            // is shown for each denied one, so a double denial shows two toasts.
            if (writeIsGranted && cameraIsGranted) {
                showCamera()
            } else {
                if (!writeIsGranted) {
                    showToast(R.string.storage_permission_denied)
                }
                if (!cameraIsGranted) {
                    showToast(R.string.camera_permission_denied)
                }
            }
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun showCamera() {
        // A null intent means the provider could not prepare a capture, and the user gets the same
        // generic toast as when the launch throws.
        val intent = cameraPictureProvider.getCameraPictureIntent(requireContext())
        if (intent != null) {
            try {
                startActivityForResult(intent, CAMERA_REQUEST_CODE)
            } catch (e: Throwable) {
                showToast(R.string.something_went_wrong)
                ErrorWrapper.onError(e, "kycTakePhotoFromCamera")
            }
        } else {
            showToast(R.string.something_went_wrong)
        }
    }

    /**
     * Requests both permissions together whenever either is missing, even if one is already
     * granted, and returns false in that case so the caller waits for onRequestPermissionsResult.
     */
    private fun permissionIsGranted(): Boolean {
        val hasStoragePermission = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
        val hasCameraPermission = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasStoragePermission || !hasCameraPermission) {
            requestPermissions(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                ),
                CAMERA_AND_WRITE_PERMISSION_REQUEST_CODE
            )
        }
        return hasStoragePermission && hasCameraPermission
    }

    /**
     * Both bounds are inclusive: a 300,000-byte file is below 524288 and shows the minimum-size
     * toast, while a file of exactly 10485760 bytes is not greater than the maximum and passes.
     */
    private fun checkPhotoSize(photoFile: File): Boolean {
        val fileSize = photoFile.length()
        return if (fileSize < FILE_MIN_SIZE) {
            showToast(R.string.file_min_size)
            false
        } else if (fileSize > FILE_MAX_SIZE) {
            showToast(R.string.file_max_size)
            false
        } else true
    }

    companion object {
        /**
         * These codes tie each startActivityForResult and requestPermissions call to its branch in
         * onActivityResult and onRequestPermissionsResult, so each must stay distinct from the
         * others.
         */
        private const val CAMERA_REQUEST_CODE = 1
        private const val GALLERY_REQUEST_CODE = 12
        private const val CAMERA_AND_WRITE_PERMISSION_REQUEST_CODE = 123

        // Accepted photo size range in bytes: 512 KB .. 10 MB
        private const val FILE_MIN_SIZE = 524288L
        private const val FILE_MAX_SIZE = 10485760L
    }
}

private const val PERMISSIONS_REQUEST_CODE = 123
private const val REQUEST_CAMERA = 1
private const val REQUEST_GALLERY = 12
private const val MAX_PHOTO_SIZE = 10 * 1024 * 1024 // 10MiB
private const val MIN_PHOTO_SIZE = 512 * 1024 // 512KiB
