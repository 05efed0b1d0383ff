/*
 * Confirms deleting one KYC photo. showNow stores the photo, and pressing delete reports it to the
 * parent fragment when that fragment implements DeleteKycPhotoClickListener. Both buttons clear
 * the stored photo and close the dialog.
 */
package mob.exchange.tech.conn.ui.fragments.kyc

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.kyc.KycPhoto

class KycDeletePhotoDialog : DialogFragment() {

    /**
     * Held only in memory and not saved to the bundle, so a recreated dialog has null here and
     * delete just closes it.
     */
    var kycPhoto: KycPhoto? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_kyc_photo_delete, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.btnDelete).setOnClickListener {
            kycPhoto?.let { photo ->
                (parentFragment as? DeleteKycPhotoClickListener)?.onDeleteKycPhoto(photo)
            }
            kycPhoto = null
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.btnCancel).setOnClickListener {
            kycPhoto = null
            dismiss()
        }
    }

    fun showNow(manager: FragmentManager, kycPhoto: KycPhoto) {
        this.kycPhoto = kycPhoto
        // The tag is null and the dialog is added synchronously.
        super.showNow(manager, null)
    }

    interface DeleteKycPhotoClickListener {
        fun onDeleteKycPhoto(photo: KycPhoto)
    }
}
