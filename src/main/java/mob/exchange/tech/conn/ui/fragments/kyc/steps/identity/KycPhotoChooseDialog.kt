/*
 * Bottom sheet that asks whether a KYC photo should come from the device or the camera. The photo
 * type goes into the arguments as the enum name and is read back when the view is created. Each
 * button passes that type to the parent fragment's PhotoChooseListener and then dismisses the
 * sheet. The listener is taken from parentFragment, so the sheet has to be shown through the
 * step's childFragmentManager; otherwise taps only close it.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.steps.identity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.kyc.KycPhotoType

class KycPhotoChooseDialog : BottomSheetDialogFragment() {

    companion object {

        private const val PHOTO_TYPE = "kycPhotoType"

        fun getInstance(photoType: KycPhotoType): KycPhotoChooseDialog {
            val fragment = KycPhotoChooseDialog()
            val args = Bundle()
            // The enum name is stored so that it can be read back with valueOf.
            args.putString(PHOTO_TYPE, photoType.name)
            fragment.arguments = args
            return fragment
        }
    }

    interface PhotoChooseListener {
        fun getPhotoFromCamera(photoType: KycPhotoType)
        fun getPhotoFromDevice(photoType: KycPhotoType)
    }

    var listener: PhotoChooseListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_identity_photo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Set each time the view is created, so the listener is attached again after the sheet is
        // recreated.
        this.listener = parentFragment as? PhotoChooseListener
        // Missing arguments fall back to SELFIE; a stored name that is not a constant makes
        // valueOf throw.
        val photoType = KycPhotoType.valueOf(arguments?.getString(PHOTO_TYPE,  KycPhotoType.SELFIE.name)
                ?: KycPhotoType.SELFIE.name)
        requireView().findViewById<TextView>(R.id.btnUpload).setOnClickListener {
            listener?.getPhotoFromDevice(photoType)
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.btnCamera).setOnClickListener {
            listener?.getPhotoFromCamera(photoType)
            dismiss()
        }
    }

}
