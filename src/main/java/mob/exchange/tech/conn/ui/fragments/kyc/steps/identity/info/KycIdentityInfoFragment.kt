/*
 * Shows the identity-document info screen. The back and "got it" buttons each log an analytics
 * event and pop the screen. The upload button logs an event and opens a KycPhotoChooseDialog on
 * this fragment's child fragment manager. The fragment implements PhotoChooseListener, and both
 * callbacks close this screen and hand the chosen source to the target fragment as an
 * activity-style result.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.steps.identity.info

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.kyc.KycPhotoType
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.kyc.steps.identity.KycPhotoChooseDialog
import mob.exchange.tech.conn.ui.views.ToolbarView
import mob.exchange.tech.conn.utils.AnalyticsManager

class KycIdentityInfoFragment : BaseFragmentNavigation(R.layout.fragment_kyc_identity_info),
    KycPhotoChooseDialog.PhotoChooseListener {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<ToolbarView>(R.id.toolbarIdentityInfo).setBtnBackClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCIDExitKYC)
            Navigation.goBack()
        }

        view.findViewById<AppCompatButton>(R.id.btnGotIt).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCIDGotIt)
            Navigation.goBack()
        }

        view.findViewById<AppCompatButton>(R.id.btnUpload).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCIDUpload)
            val photoChooseDialog = KycPhotoChooseDialog()
            photoChooseDialog.show(childFragmentManager, null)
        }
    }

    /**
     * The photo type argument is ignored in both callbacks, so the receiver learns only whether
     * the device (true) or the camera (false) was chosen.
     */
    override fun getPhotoFromDevice(photoType: KycPhotoType) {
        setPhotoResult(true)
    }

    override fun getPhotoFromCamera(photoType: KycPhotoType) {
        setPhotoResult(false)
    }

    /**
     * Navigates back first and then delivers RESULT_OK with the target request code and a boolean
     * "photoFromDeviceExtra" extra. If no target fragment was set, the safe call skips delivery
     * and only the navigation happens.
     */
    private fun setPhotoResult(isLoadingFromDevice: Boolean){
        Navigation.goBack()
        targetFragment?.apply {
            onActivityResult(
                this@KycIdentityInfoFragment.targetRequestCode,
                Activity.RESULT_OK,
                Intent().apply {
                    putExtra("photoFromDeviceExtra", isLoadingFromDevice)
                }
            )
        }
    }

}
