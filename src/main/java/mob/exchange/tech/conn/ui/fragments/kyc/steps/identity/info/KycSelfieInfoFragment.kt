/*
 * Shows the selfie info screen, with the same button wiring as the identity info screen but with
 * selfie-specific analytics events. Back and "got it" log an event and pop the screen. Upload logs
 * an event and opens a KycPhotoChooseDialog as a child. Two description texts are formatted with
 * the home page URL string. The PhotoChooseListener callbacks close this screen and pass the
 * chosen photo source to the target fragment.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.steps.identity.info

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.kyc.KycPhotoType
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.kyc.steps.identity.KycPhotoChooseDialog
import mob.exchange.tech.conn.ui.views.ToolbarView
import mob.exchange.tech.conn.utils.AnalyticsManager

class KycSelfieInfoFragment : BaseFragmentNavigation(R.layout.fragment_kyc_selfie_info),
    KycPhotoChooseDialog.PhotoChooseListener {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<ToolbarView>(R.id.toolbarSelfieInfo).setBtnBackClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCSelfieExitKYC)
            Navigation.goBack()
        }

        view.findViewById<AppCompatButton>(R.id.btnGotIt).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCSelfieGotIt)
            Navigation.goBack()
        }

        view.findViewById<AppCompatButton>(R.id.btnUpload).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCSelfieUpload)
            val photoChooseDialog = KycPhotoChooseDialog()
            photoChooseDialog.show(childFragmentManager, null)
        }

        // Both texts use format strings that take the home page URL as their argument, so the URL
        // comes from one resource instead of being repeated in each string.
        view.findViewById<TextView>(R.id.tvDescription2).text = getString(
            R.string.selfie_info_2,
            getString(R.string.url_home_page_generated)
        )

        view.findViewById<TextView>(R.id.tvExample).text = getString(
            R.string.selfie_example,
            getString(R.string.url_home_page_generated)
        )
    }

    /**
     * The photo type is dropped here as well; only true for device or false for camera reaches the
     * target.
     */
    override fun getPhotoFromDevice(photoType: KycPhotoType) {
        setPhotoResult(true)
    }

    override fun getPhotoFromCamera(photoType: KycPhotoType) {
        setPhotoResult(false)
    }


    /**
     * Pops this screen, then calls the target fragment's onActivityResult with RESULT_OK and the
     * boolean "photoFromDeviceExtra". If targetFragment is null, nothing is delivered and the user
     * is simply returned.
     */
    private fun setPhotoResult(isLoadingFromDevice: Boolean){
        Navigation.goBack()
        targetFragment?.apply {
            onActivityResult(
                this@KycSelfieInfoFragment.targetRequestCode,
                Activity.RESULT_OK,
                Intent().apply {
                    putExtra("photoFromDeviceExtra", isLoadingFromDevice)
                }
            )
        }
    }

}
