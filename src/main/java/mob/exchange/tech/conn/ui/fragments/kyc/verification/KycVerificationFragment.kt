/*
 * Shows a KYC verification summary that reads only from the view model: each value of
 * viewModel.state is drawn by handleState, and single photo updates come through
 * updatedPhotoState. The edit buttons and the submit button send an analytics event that depends
 * on the current status, then either navigate to a KYC step or call the view model. The
 * photoIsViewed flag is shared by openPhotoViewer, onViewCreated and onDestroyView. It makes a
 * trip to the photo viewer and back skip both cancelSaving and screenIsActive.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.verification

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import kotlinx.android.synthetic.main.fragment_kyc_verification.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.kyc.KycPhoto
import mob.exchange.tech.conn.domain.models.kyc.KycPhotoType
import mob.exchange.tech.conn.domain.models.kyc.KycStatus
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.animation.Animation
import mob.exchange.tech.conn.navigation.animation.SharedAnimation
import mob.exchange.tech.conn.ui.fragments.home.view.settings.SettingsFragment
import mob.exchange.tech.conn.ui.fragments.kyc.KycBaseFragment
import mob.exchange.tech.conn.ui.fragments.kyc.KycUiState
import mob.exchange.tech.conn.ui.fragments.kyc.proof_of_address.KycProofOfAddressFragment
import mob.exchange.tech.conn.ui.fragments.kyc.reject.KycRejectFragment
import mob.exchange.tech.conn.ui.fragments.kyc.start.KycStartFragment
import mob.exchange.tech.conn.ui.fragments.kyc.steps.KycStep
import mob.exchange.tech.conn.ui.fragments.kyc.steps.KycStepsRootFragment
import mob.exchange.tech.conn.ui.fragments.kyc.steps.identity.KycPhotoViewerFragment
import mob.exchange.tech.conn.ui.fragments.kyc.steps.identity.PhotoListView
import mob.exchange.tech.conn.ui.views.ProgressButtonView
import mob.exchange.tech.conn.ui.views.ToolbarView
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.setTextWithColor
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible

class KycVerificationFragment : KycBaseFragment(R.layout.fragment_kyc_verification),
    View.OnClickListener {

    override val viewModel by viewModel<KycVerificationViewModel>()
    /**
     * Holds the four status headers of the current view, in the order setHeader looks them up by
     * status ordinal.
     */
    private val headers = arrayListOf<View>()

    /**
     * Set just before opening the photo viewer and cleared when the view is rebuilt on return, so
     * that this round trip does not count as leaving or re-entering the screen.
     */
    private var photoIsViewed = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // onViewCreated runs again each time the view is rebuilt, so the old header views are
        // dropped first. Otherwise the list would grow, and indexes 0 to 3 would still point at
        // the detached views from the first build.
        headers.clear()
        headers.addAll(
            listOf(
                headerInit,
                headerPending,
                headerInformationRequest,
                headerVerified
            )
        )

        // Both photo lists are read-only here: there is no divider and no delete button, only
        // retry and open-in-viewer.
        listPhoto.showDivider = false
        listPhoto.showDeleteButton = false
        listPhoto.reloadClickListener = { photo ->
            reloadPhoto(photo)
        }
        listPhoto.photoClickListener = { photo, view ->
            openPhotoViewer(photo, view)
        }

        listAddressPhoto.showDivider = false
        listAddressPhoto.showDeleteButton = false
        listAddressPhoto.reloadClickListener = { photo ->
            reloadPhoto(photo)
        }
        listAddressPhoto.photoClickListener = { photo, view ->
            openPhotoViewer(photo, view)
        }

        // The exit event carries the status name, or an empty string while no state has loaded
        // yet.
        toolbarKyc.btnBackClicked = {
            val value = viewModel.state.value
            val statusName = value?.state?.status?.name.orEmpty()
            AnalyticsManager.sendEvent(
                AnalyticsManager.Event.KYCFinalExitKYC,
                statusName
            )
            Navigation.goBack()
        }

        btnShowComments.setOnClickListener {
            val comment = viewModel.state.value?.state?.comment.orEmpty()
            Navigation.goForward(KycVerificationCommentFragment.getInstance(comment))
        }
        // Only INIT and INFORMATION_REQUEST submit. Every other status, including a null status
        // before load, goes back to Settings. The event is chosen separately, and PENDING,
        // REJECTED or null send no event.
        btnSubmit.onButtonClicked = {
            val verificationState = viewModel.state.value?.state?.status
            if (verificationState != KycStatus.INIT && verificationState != KycStatus.INFORMATION_REQUEST)
                Navigation.goBackTo(SettingsFragment::class.java)
            else
                viewModel.submit()

            val event: AnalyticsManager.Event? = when (verificationState) {
                KycStatus.INIT -> AnalyticsManager.Event.KYCFinalSubmit
                KycStatus.INFORMATION_REQUEST -> AnalyticsManager.Event.KYCInfoReqResubmit
                KycStatus.VERIFIED -> AnalyticsManager.Event.KYCAccountVerifiedGreat
                else -> null
            }
            event?.let { AnalyticsManager.sendEvent(it) }
        }
        btnEditPerson.setOnClickListener(this)
        btnEditAddress.setOnClickListener(this)
        btnEditIdentity.setOnClickListener(this)
        btnEditAddressPhoto.setOnClickListener(this)
        btnAddressPhotoInfo.setOnClickListener(this)
        btnUploadAddressPhoto.setOnClickListener(this)

        // Only runs while the view lifecycle is active, so handleState never touches views after
        // onDestroyView.
        viewModel.state.observe(viewLifecycleOwner, Observer { kycState ->
            handleState(kycState)
        })

        // once yields the photo a single time, so a redelivered value after view recreation does
        // not apply the same update again. ADDRESS photos go to the address list and every other
        // type goes to the document list.
        viewModel.updatedPhotoState.observe(viewLifecycleOwner, Observer { data ->
            data.once?.let {
                if (it.type == KycPhotoType.ADDRESS)
                    listAddressPhoto.updatePhoto(it)
                else
                    listPhoto.updatePhoto(it)
            }
        })

        // After returning from the photo viewer the flag is reset and screenIsActive is skipped.
        // On any other creation the view model is told the screen is active.
        if (photoIsViewed)
            photoIsViewed = false
        else
            viewModel.screenIsActive()
    }

    override fun onClick(v: View?) {
        val verificationState = viewModel.state.value?.state?.status
        // Any status other than INIT, including null, is logged as an information-request edit.
        val event = if (verificationState == KycStatus.INIT) {
            AnalyticsManager.Event.KYCFinalEdit
        } else {
            AnalyticsManager.Event.KYCInfoReqEdit
        }
        when (v?.id) {
            R.id.btnEditPerson -> {
                AnalyticsManager.sendEvent(event, "PersonalInfo")
                Navigation.goForward(KycStepsRootFragment.getInstance(KycStep.PERSON, true))
            }
            R.id.btnEditAddress -> {
                AnalyticsManager.sendEvent(event, "Address")
                Navigation.goForward(KycStepsRootFragment.getInstance(KycStep.ADDRESS, true))
            }
            R.id.btnEditIdentity -> {
                AnalyticsManager.sendEvent(event, "Documents")
                Navigation.goForward(KycStepsRootFragment.getInstance(KycStep.IDENTITY, true))
            }
            // All three proof-of-address buttons lead to the same screen and send the same event
            // label.
            R.id.btnEditAddressPhoto,
            R.id.btnAddressPhotoInfo,
            R.id.btnUploadAddressPhoto -> {
                AnalyticsManager.sendEvent(event, "ProofOfAddress")
                Navigation.goForward(KycProofOfAddressFragment())
            }
            else -> Unit
        }
    }

    /**
     * Leaving for the photo viewer also destroys this view, so cancelSaving is skipped in that
     * case. It is called only when the screen is really left.
     */
    override fun onDestroyView() {
        if (!photoIsViewed)
            viewModel.cancelSaving()
        super.onDestroyView()
    }

    /**
     * For INIT it returns true and default back handling applies. For any other status, null
     * included, it jumps back to Settings itself and returns false.
     */
    override fun canGoBack(): Boolean {
        val state = viewModel.state.value?.state?.status

        val canNotGoBack = state != KycStatus.INIT

        if (canNotGoBack) {
            Navigation.goBackTo(SettingsFragment::class.java)
            return false
        }
        return true
    }

    private fun reloadPhoto(photo: KycPhoto) {
        viewModel.reloadPhoto(photo)
    }

    /**
     * Does nothing when the photo has no local file, so the flag is set only when the viewer
     * actually opens. The shared-element name ties the tapped thumbnail to the viewer image.
     */
    private fun openPhotoViewer(photo: KycPhoto, view: ImageView) {
        val imagePath = photo.file?.absolutePath.orEmpty()
        if (imagePath.isNotEmpty()) {
            photoIsViewed = true
            Navigation.goForward(
                KycPhotoViewerFragment.getInstance(imagePath),
                Animation(
                    shared = SharedAnimation(
                        view = view,
                        name = "kycPhotoImage",
                        reorder = true
                    )
                )
            )
        }
    }

    /**
     * While a request runs, only the progress view is shown and nothing else is drawn. A REJECTED
     * status replaces this screen with the reject screen and stops here too.
     */
    private fun handleState(kycState: KycUiState<KycUiVerification>) {
        if (kycState.inProgress) {
            contentProgress.visible()
            contentVerification.gone()
            return
        }
        if (kycState.state.status == KycStatus.REJECTED) {
            val comment = kycState.state.comment
            Navigation.replaceWith(
                KycRejectFragment.getInstance(comment),
                KycStartFragment::class.java
            )
            return
        }
        contentProgress.gone()
        contentVerification.visible()

        // Edit buttons appear only in the two editable statuses, INIT and INFORMATION_REQUEST.
        val status = kycState.state.status
        if (status == KycStatus.INIT || status == KycStatus.INFORMATION_REQUEST) {
            btnEditPerson.visible()
            btnEditAddress.visible()
            btnEditIdentity.visible()
            btnEditAddressPhoto.visible()
        } else {
            btnEditPerson.gone()
            btnEditAddress.gone()
            btnEditIdentity.gone()
            btnEditAddressPhoto.gone()
        }

        setHeader(kycState.state.status)
        setSubmitButtonText(kycState.state.status)
        tvMobile.text = kycState.state.phone
        setTextWithColor(tvPersonName, R.string.full_name, kycState.state.fullName)
        setTextWithColor(tvPersonDateOfBirth, R.string.date_of_birth, kycState.state.date)
        setTextWithColor(tvPersonCity, R.string.citizenship, kycState.state.citizenship)
        setTextWithColor(tvAddress_1, R.string.address_1, kycState.state.address_1)
        // The second address line is hidden when empty, rather than shown as a bare label.
        if (kycState.state.address_2.isNotEmpty()) {
            tvAddress_2.visible()
            setTextWithColor(tvAddress_2, R.string.address_2, kycState.state.address_2)
        } else
            tvAddress_2.gone()

        setTextWithColor(tvAddressCity, R.string.city, kycState.state.city)
        setTextWithColor(tvAddressPostcode, R.string.postcode, kycState.state.postcode)
        setTextWithColor(tvAddressCountry, R.string.country, kycState.state.county)
        listPhoto.setPhotos(kycState.state.documents)
        listAddressPhoto.setPhotos(kycState.state.addressPhotos)
        if (kycState.state.addressIsAvailable)
            proofOfAddressBlock.visible()
        else
            proofOfAddressBlock.gone()

        // With no address photos the block gets the dark background and loses its edit button. The
        // upload and info buttons are shown only in INFORMATION_REQUEST. With photos present, both
        // upload buttons are hidden.
        if (kycState.state.addressPhotos.isEmpty()) {
            proofOfAddressBlock.setBackgroundColor(requireContext().color(R.color.backgroundDark))
            btnEditAddressPhoto.gone()
            if (kycState.state.status == KycStatus.INFORMATION_REQUEST) {
                btnUploadAddressPhoto.visible()
                btnAddressPhotoInfo.visible()
            }
        } else {
            proofOfAddressBlock.setBackgroundColor(requireContext().color(R.color.backgroundPrimary))
            btnUploadAddressPhoto.gone()
            btnAddressPhotoInfo.gone()
        }

        // This line is reached only when inProgress is false, so it always clears the button's
        // progress.
        btnSubmit.progress = kycState.inProgress

        val error = kycState.isError
        // once makes the toast appear a single time per error, not again on each redraw.
        if (error.once)
            showToast(R.string.something_went_wrong)
    }

    /**
     * Builds "Label: value" and passes the label length and the full length as the range bounds.
     * For example, with "City" and "Paris", begin is "City: " (6) and end is "City: Paris" (11). A
     * null text is appended as "null" by string concatenation.
     */
    private fun setTextWithColor(textView: TextView, firstText: Int, text: String?) {
        val begin = getString(firstText) + ": "
        val end = begin + text
        textView.setTextWithColor(
            text = end,
            firstColor = R.color.textPrimary,
            begin = begin.length,
            end = end.length
        )
    }

    // Headers are indexed by the status ordinal.
    private fun setHeader(verificationState: KycStatus) {
        // REJECTED has no header and is skipped. handleState leaves the screen for that status
        // before calling this anyway.
        if (verificationState != KycStatus.REJECTED) {
            headers.forEach { it.gone() }
            headers[verificationState.ordinal].visible()
        }
    }

    /**
     * PENDING shows "ok", VERIFIED shows "great", and INIT, INFORMATION_REQUEST and REJECTED all
     * show the request-verification text.
     */
    private fun setSubmitButtonText(verificationState: KycStatus) {
        val id = when (verificationState) {
            KycStatus.PENDING -> R.string.ok
            KycStatus.VERIFIED -> R.string.great
            else -> R.string.request_verification
        }
        btnSubmit.text = getString(id)
    }
}
