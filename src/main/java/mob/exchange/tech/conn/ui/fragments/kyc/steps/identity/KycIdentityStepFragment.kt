/*
 * Runs the KYC step where the user adds identity document photos and selfies, each kept in its own
 * photo list view. The full view model state redraws both lists, while one-shot created, updated
 * and removed events patch a single photo; after each change the Next and upload button
 * backgrounds are recomputed from the view model flags. A photo is taken through
 * KycPhotoChooseDialog, whose callback stores the photo type in the camera or gallery provider and
 * starts an activity. onActivityResult then gets the file from that provider, checks its size and
 * hands it to uploadIdentity or uploadSelfie according to the stored type. Camera capture also
 * needs a media or storage permission plus the camera permission; when they are missing the
 * request is made and capture resumes in onRequestPermissionsResult. Leaving the step is held back
 * while uploads are running, unless the exit dialog has confirmed it.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.steps.identity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.android.synthetic.main.fragment_kyc_identity.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.kyc.KycIdentity
import mob.exchange.tech.conn.domain.models.kyc.KycPhoto
import mob.exchange.tech.conn.domain.models.kyc.KycPhotoType
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.animation.Animation
import mob.exchange.tech.conn.navigation.animation.SharedAnimation
import mob.exchange.tech.conn.ui.fragments.kyc.KycDeletePhotoDialog
import mob.exchange.tech.conn.ui.fragments.kyc.KycExitPhotoDialog
import mob.exchange.tech.conn.ui.fragments.kyc.KycUiState
import mob.exchange.tech.conn.ui.fragments.kyc.steps.KycStepFragment
import mob.exchange.tech.conn.ui.fragments.kyc.steps.identity.info.KycIdentityInfoFragment
import mob.exchange.tech.conn.ui.fragments.kyc.steps.identity.info.KycSelfieInfoFragment
import mob.exchange.tech.conn.ui.fragments.kyc.steps.identity.photo_provider.CameraPictureProvider
import mob.exchange.tech.conn.ui.fragments.kyc.steps.identity.photo_provider.GalleryPictureProvider
import mob.exchange.tech.conn.ui.fragments.kyc.verification.KycVerificationFragment
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

private const val PERMISSIONS_REQUEST_CODE = 123
private const val REQUEST_CAMERA = 1
private const val REQUEST_GALLERY = 12
private const val MIN_PHOTO_SIZE = 500_000
private const val MAX_PHOTO_SIZE = 10_000_000

class KycIdentityStepFragment : KycStepFragment<KycIdentity>(
    R.layout.fragment_kyc_identity
), View.OnClickListener,
    KycPhotoChooseDialog.PhotoChooseListener,
    KycExitPhotoDialog.ClickListener,
    KycDeletePhotoDialog.DeleteKycPhotoClickListener {

    /**
     * Each dialog is one lazily made instance, so the isAdded checks below keep it from being
     * shown twice on repeated taps.
     */
    private val exitDialog by lazy { KycExitPhotoDialog() }
    private val deleteDialog by lazy { KycDeletePhotoDialog() }

    /**
     * Both providers get the same Koin dependency, resolved when the fragment is constructed; each
     * one remembers the photo type between prepareForPhotoType and the activity result.
     */
    private val cameraPictureProvider: CameraPictureProvider = CameraPictureProvider(
        getKoin().get(
            qualifier = named("kycUploadedFiles")
        )
    )

    private val galleryPictureProvider: GalleryPictureProvider = GalleryPictureProvider(
        getKoin().get(
            qualifier = named("kycUploadedFiles")
        )
    )
    override val viewModel: KycIdentityViewModel by viewModel()

    /**
     * Set only by onCloseStep, so that the goBack it triggers passes canGoBack without showing the
     * exit dialog again.
     */
    private var isForceClose = false
    /**
     * Saved in onPause and applied in onResume, so returning from the camera or gallery keeps the
     * scroll position.
     */
    private var scrollViewY = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        btnIdentityInfo.setOnClickListener(this)
        btnLearnModeIdentity.setOnClickListener(this)
        btnUploadIdentity.setOnClickListener(this)

        btnSelfieInfo.setOnClickListener(this)
        btnLearnModeSelfie.setOnClickListener(this)
        btnUploadSelfie.setOnClickListener(this)

        btnBack.setOnClickListener(this)
        btnNext.setOnClickListener(this)

        btnBack.text = getBackButtonText()
        btnNext.text = getNextButtonText()

        tvSelfieDescription.text = getString(R.string.selfie_description, getString(R.string.app_name))

        // Deletion is only confirmed here; the photo is removed later in onDeleteKycPhoto when the
        // dialog calls back.
        identityPhotoList.setDeleteClickListener { photo ->
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCDocumentsDelete)
            if (!deleteDialog.isAdded) deleteDialog.showNow(childFragmentManager, photo)
        }
        identityPhotoList.setReloadClickListener { photoName ->
            viewModel.reloadIdentity(photoName)
        }
        // Photos without a local file path cannot be previewed, so the tap is ignored; the shared
        // element name matches KycPhotoViewerFragment.TRANSITION_NAME.
        identityPhotoList.setPhotoClickListener { kycPhoto, imageView ->
            if (kycPhoto.file?.absolutePath.orEmpty().isNotEmpty()) {
                Navigation.goForward(
                    fragment = KycPhotoViewerFragment.getInstance(kycPhoto.file?.absolutePath.orEmpty()),
                    animation = Animation(
                        shared = SharedAnimation(
                            imageView,
                            "kycPhotoImage",
                            true
                        )
                    ),
                )
            }
        }

        selfiePhotoList.setDeleteClickListener { photo ->
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCDocumentsDelete)
            if (!deleteDialog.isAdded) deleteDialog.showNow(childFragmentManager, photo)
        }
        selfiePhotoList.setReloadClickListener { photo ->
            viewModel.reloadSelfie(photo)
        }
        selfiePhotoList.setPhotoClickListener { kycPhoto, imageView ->
            if (kycPhoto.file?.absolutePath.orEmpty().isNotEmpty()) {
                Navigation.goForward(
                    fragment = KycPhotoViewerFragment.getInstance(kycPhoto.file?.absolutePath.orEmpty()),
                    animation = Animation(
                        shared = SharedAnimation(
                            imageView,
                            "kycPhotoImage",
                            true
                        )
                    ),
                )
            }
        }

        // The full state redraws both lists and switches the progress view; the single-photo
        // events below only patch one entry.
        viewModel.state.observe(viewLifecycleOwner) { state -> handleState(state.state); handleProgressState(state) }
        // When once yields null the event is skipped; otherwise the photo goes to the list for its
        // type and the buttons are refreshed.
        viewModel.createdPhotoState.observe(viewLifecycleOwner) { state ->
            val photo = state.once ?: return@observe
            // Types other than IDENTITY and SELFIE are not shown in either list, but the buttons
            // are still recomputed.
            when (photo.type) {
                KycPhotoType.IDENTITY -> identityPhotoList.addPhoto(photo)
                KycPhotoType.SELFIE -> selfiePhotoList.addPhoto(photo)
                else -> Unit
            }
            changeNextButtonColor()
            changeIdentityUploadAvailability()
            changeSelfieUploadAvailability()
        }
        viewModel.updatedPhotoState.observe(viewLifecycleOwner) { state ->
            val photo = state.once ?: return@observe
            when (photo.type) {
                KycPhotoType.IDENTITY -> identityPhotoList.updatePhoto(photo)
                KycPhotoType.SELFIE -> selfiePhotoList.updatePhoto(photo)
                else -> Unit
            }
            changeNextButtonColor()
            changeIdentityUploadAvailability()
            changeSelfieUploadAvailability()
        }
        viewModel.removedPhotoState.observe(viewLifecycleOwner) { state ->
            val photo = state.once ?: return@observe
            when (photo.type) {
                KycPhotoType.IDENTITY -> identityPhotoList.deletePhoto(photo)
                KycPhotoType.SELFIE -> selfiePhotoList.deletePhoto(photo)
                else -> Unit
            }
            changeNextButtonColor()
            changeIdentityUploadAvailability()
            changeSelfieUploadAvailability()
        }
        // Reports a photo that the view model found to be already present.
        viewModel.photoIsAlreadyExistState.observe(viewLifecycleOwner) { isAlreadyExist ->
            isAlreadyExist.doOnce { showToast(getString(R.string.file_is_exist)) }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnIdentityInfo -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCDocumentsIDInfo, "info")
                openIdentityInfoScreen()
            }

            R.id.btnLearnModeIdentity -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCDocumentsIDInfo, "LearnMore")
                openIdentityInfoScreen()
            }

            R.id.btnUploadIdentity -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCDocumentsIDUpload)
                // The dialog opens only while more identity photos are allowed; getPhotoFromDevice
                // and getPhotoFromCamera check the same flag again when the dialog calls back.
                if (viewModel.identityCreationIsAllowed) openPhotoChooseDialog(
                    KycPhotoType.IDENTITY
                ) else showToast(getString(R.string.deny_photo_loading))
            }

            R.id.btnSelfieInfo -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCDocumentsSelfieInfo, "info")
                openSelfieInfoScreen()
            }

            R.id.btnLearnModeSelfie -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCDocumentsSelfieInfo, "LearnMore")
                openSelfieInfoScreen()
            }

            R.id.btnUploadSelfie -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCDocumentsSelfieUpload)
                if (viewModel.selfieCreationIsAllowed) openPhotoChooseDialog(
                    KycPhotoType.SELFIE
                ) else showToast(getString(R.string.deny_photo_loading))
            }

            R.id.btnBack -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCDocumentsBack)
                goBack()
            }

            R.id.btnNext -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCDocumentsNext)
                goNext()
            }

        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, including the return from the camera, gallery or an info screen.
        viewModel.setupScreen()
        scrollView.scrollTo(
            0,
            scrollViewY
        )
    }

    override fun onPause() {
        super.onPause()
        scrollViewY = scrollView.scrollY
    }

    /**
     * Closes at once when forced or when no upload is running (after telling the view model);
     * otherwise it shows the exit dialog and keeps the screen.
     */
    override fun canGoBack(): Boolean {
        val closeScreen = if (isForceClose) true else {
            if (viewModel.photoIsLoaded) {
                viewModel.onClose()
                true
            } else {
                if (!exitDialog.isAdded) {
                    exitDialog.showNow(childFragmentManager, null)
                }
                false
            }
        }
        return closeScreen
    }

    override fun goBack() {
        Navigation.goBack()
    }

    /**
     * Checks run in order and the first match wins: with both lists empty only the identity
     * message is shown, and the upload check is reached only when both lists have photos.
     */
    override fun goNext() {
        val error = when {
            viewModel.identityIsEmpty -> R.string.upload_at_least_one_identity_document
            viewModel.selfieIsEmpty -> R.string.upload_at_least_one_selfie
            viewModel.photoIsLoaded.not() -> R.string.kyc_block_while_uploading
            else -> null
        }

        if (error != null) {
            showToast(error)
        } else {
            viewModel.onClose()
            // In edit mode the step returns to the previous screen; otherwise the verification
            // screen replaces this one.
            if (isEditMode) {
                goBack()
            } else {
                Navigation.replaceTop(KycVerificationFragment())
            }
        }
    }

    /**
     * Called when the user confirms the exit dialog.
     */
    override fun onCloseStep() {
        isForceClose = true
        viewModel.onClose()
        goBack()
    }

    /**
     * Any type other than IDENTITY is deleted as a selfie.
     */
    override fun onDeleteKycPhoto(photo: KycPhoto) {
        if (photo.type == KycPhotoType.IDENTITY) viewModel.deleteIdentityPhoto(photo)
        else viewModel.deleteSelfiePhoto(photo)
    }

    override fun handleState(state: KycIdentity) {
        changeNextButtonColor()
        changeIdentityUploadAvailability()
        changeSelfieUploadAvailability()

        identityPhotoList.setPhotos(state.identity)
        selfiePhotoList.setPhotos(state.selfie)
    }

    /**
     * Photo containers are hidden while in progress; the error toast appears only when
     * isError.once is true.
     */
    override fun handleProgressState(kycState: KycUiState<KycIdentity>) {
        if (kycState.inProgress) {
            containerIdentity.gone()
            containerSelfie.gone()
            emptySpace.gone()
            containerProgress.visible()
        } else {
            containerIdentity.visible()
            containerSelfie.visible()
            emptySpace.visible()
            containerProgress.gone()

            if (kycState.isError.once) {
                showToast(R.string.something_went_wrong)
            }
        }
    }

    /**
     * A blocked type only gets a toast; otherwise the type is stored before the intent starts, so
     * the result reaches the right uploader, and a failure to start the activity becomes a toast.
     */
    override fun getPhotoFromDevice(photoType: KycPhotoType) {
        if (showMessageIfLoadingIsBlocked(photoType)) return

        galleryPictureProvider.prepareForPhotoType(photoType)

        try {
            startActivityForResult(galleryPictureProvider.getGalleryPictureIntent(), REQUEST_IMAGE_GET)
        } catch (error: Throwable) {
            showToast(R.string.something_went_wrong)
            ErrorWrapper.onError(error, "kycTakePhotoFromCamera")
        }
    }

    /**
     * When permissions are missing, permissionIsGranted requests them and the camera opens later
     * from onRequestPermissionsResult, using the type stored here.
     */
    override fun getPhotoFromCamera(photoType: KycPhotoType) {
        if (showMessageIfLoadingIsBlocked(photoType)) return

        cameraPictureProvider.prepareForPhotoType(photoType)

        if (permissionIsGranted()) {
            showCamera()
        }
    }

    /**
     * Each provider returns the photo file or null; only files that pass checkPhotoSize are
     * uploaded, and any type other than SELFIE goes to the identity upload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_IMAGE_CAPTURE -> cameraPictureProvider.handleCameraResult(requireActivity(), resultCode)?.let { photoFile ->
                if (checkPhotoSize(photoFile)) {
                    if (cameraPictureProvider.photoType == KycPhotoType.SELFIE) viewModel.uploadSelfie(photoFile)
                    else viewModel.uploadIdentity(photoFile)
                }
            }

            REQUEST_IMAGE_GET -> galleryPictureProvider.handleGalleryResult(activity = requireActivity(),
                resultCode = resultCode,
                data = data)?.let { photoFile ->
                if (checkPhotoSize(photoFile)) {
                    if (galleryPictureProvider.photoType == KycPhotoType.SELFIE) viewModel.uploadSelfie(photoFile)
                    else viewModel.uploadIdentity(photoFile)
                }
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Indexes are looked up by permission name, and getOrNull turns a missing entry (index -1)
     * into not granted; unless both are granted, one toast is shown for each denied permission.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if(requestCode == CAMERA_REQUEST) {
            val permissionIndex = permissions.indexOf(getCameraPermission())
            val readPermissionIndex = permissions.indexOf(Manifest.permission.CAMERA)

            val storageIsGranted = grantResults.getOrNull(permissionIndex) == PackageManager.PERMISSION_GRANTED
            val cameraIsGranted = grantResults.getOrNull(readPermissionIndex) == PackageManager.PERMISSION_GRANTED

            if (storageIsGranted && cameraIsGranted)
                showCamera()
            else {
                if (!storageIsGranted) {
                    showToast(R.string.storage_permission_denied)
                }
                if (!cameraIsGranted) {
                    showToast(R.string.camera_permission_denied)
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun getCameraPermission(): String {
        // API 33 and above asks for READ_MEDIA_IMAGES; older versions ask for
        // WRITE_EXTERNAL_STORAGE.
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.WRITE_EXTERNAL_STORAGE
    }

    /**
     * A null intent from the provider gives a toast instead of starting the camera.
     */
    private fun showCamera() {
        val cameraPictureIntent = cameraPictureProvider.getCameraPictureIntent(context = requireContext())
        if (cameraPictureIntent != null) {
            try {
                startActivityForResult(cameraPictureIntent, REQUEST_IMAGE_CAPTURE)
            } catch (error: Throwable) {
                showToast(R.string.something_went_wrong)
                ErrorWrapper.onError(error, "kycTakePhotoFromCamera")
            }
        }
        else showToast(R.string.something_went_wrong)
    }

    /**
     * Also requests both permissions when either one is missing, and then returns false, so the
     * caller waits for the permission callback.
     */
    private fun permissionIsGranted(): Boolean {
        val isGrantedWritePermission = ContextCompat
            .checkSelfPermission(
                requireContext(),
                getCameraPermission()
            ) == PackageManager.PERMISSION_GRANTED

        val isGrantedCameraPermission = ContextCompat
            .checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED

        if (!isGrantedWritePermission || !isGrantedCameraPermission) {
            requestPermissions(
                arrayOf(getCameraPermission(), Manifest.permission.CAMERA),
                CAMERA_REQUEST
            )
        }

        return isGrantedWritePermission && isGrantedCameraPermission
    }

    /**
     * The info screen targets the parent fragment with IDENTITY_REQUEST_CODE, not this step.
     */
    private fun openIdentityInfoScreen() {
        Navigation.goForward(
            fragment = KycIdentityInfoFragment().apply {
                setTargetFragment(this@KycIdentityStepFragment.parentFragment, IDENTITY_REQUEST_CODE)
            }
        )
    }

    private fun openSelfieInfoScreen() {
        Navigation.goForward(
            fragment = KycSelfieInfoFragment().apply {
                setTargetFragment(this@KycIdentityStepFragment.parentFragment, SELFIE_REQUEST_CODE)
            }
        )
    }

    private fun openPhotoChooseDialog(photoType: KycPhotoType) {
        KycPhotoChooseDialog.getInstance(photoType = photoType)
            .show(childFragmentManager, null)
    }

    /**
     * The highlighted background is used while identity uploads are allowed, the light one once
     * they are blocked.
     */
    private fun changeIdentityUploadAvailability() {
        btnUploadIdentity.setBackgroundResource(
            when (viewModel.identityCreationIsAllowed) {
                true -> R.drawable.bg_primary_additional_r2
                false -> R.drawable.bg_background_light_r2
            }
        )
    }

    private fun changeSelfieUploadAvailability() {
        btnUploadSelfie.setBackgroundResource(
            when (viewModel.selfieCreationIsAllowed) {
                true -> R.drawable.bg_primary_additional_r2
                false -> R.drawable.bg_background_light_r2
            }
        )
    }

    /**
     * Next looks active only when no upload is running and each list has at least one photo.
     */
    private fun changeNextButtonColor() {
        val allFilesAreLoaded = !(viewModel.selfieIsEmpty) && !(viewModel.identityIsEmpty)
        when {
            viewModel.photoIsLoaded && allFilesAreLoaded -> {
                btnNext.setBackgroundResource(R.drawable.bg_primary_additional_r2)
            }
            else -> {
                btnNext.setBackgroundResource(R.drawable.bg_background_light_r2)
            }
        }
    }

    /**
     * Returns true after showing the toast when the requested type is no longer allowed; types
     * other than SELFIE and IDENTITY are never blocked.
     */
    private fun showMessageIfLoadingIsBlocked(photoType: KycPhotoType): Boolean {
        val selfieLoadingIsBlocked = when {
            photoType == KycPhotoType.SELFIE && !viewModel.selfieCreationIsAllowed -> true
            else -> false
        }

        val identityLoadingIsBlocked = when {
            photoType == KycPhotoType.IDENTITY && !viewModel.identityCreationIsAllowed -> true
            else -> false
        }

        val message = when {
            selfieLoadingIsBlocked || identityLoadingIsBlocked -> R.string.deny_photo_loading
            else -> null
        }

        message?.let { showToast(getString(it)) }
        return message != null
    }

    /**
     * Both bounds are inclusive, in bytes: 400_000 gives the minimum-size toast, 10_000_001 the
     * maximum-size toast, and 500_000 passes.
     */
    private fun checkPhotoSize(photoFile: File): Boolean {
        val maxFileSize = 10_000_000
        val minFileSize = 500_000

        val photoSize = photoFile.length()

        return when {
            photoSize < minFileSize -> {
                showToast(R.string.file_min_size) ; false
            }
            photoSize > maxFileSize -> { showToast(R.string.file_max_size); false }
            else -> true
        }
    }

    companion object {
        /**
         * Request codes that onActivityResult and onRequestPermissionsResult use to tell camera,
         * gallery and permission results apart.
         */
        private const val REQUEST_IMAGE_CAPTURE = 1
        private const val REQUEST_IMAGE_GET = 12
        private const val CAMERA_REQUEST = 123

        /**
         * Target request codes given to the info screens opened for the parent fragment.
         */
        const val IDENTITY_REQUEST_CODE = 42
        const val SELFIE_REQUEST_CODE = 41

        const val PHOTO_FROM_DEVICE_EXTRA = "photoFromDeviceExtra"
    }
}
