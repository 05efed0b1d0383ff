package mob.exchange.tech.conn.ui.fragments.kyc

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import mob.exchange.tech.conn.R

/**
 * Asks whether to leave a KYC photo step before its photos are uploaded; exit tells the parent
 * fragment (a [ClickListener]) to close the step.
 */
class KycExitPhotoDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Theme 0 keeps the default dialog theme; only the title is removed.
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_kyc_exit_photo, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The layout must contain both buttons, or the !! throws.
        view.findViewById<View>(R.id.btnKycExit)!!.setOnClickListener {
            // The dialog is dismissed first; if the parent is not a ClickListener, exit only
            // dismisses.
            dismiss()
            (parentFragment as? ClickListener)?.onCloseStep()
        }
        view.findViewById<View>(R.id.btnKycExitCancel)!!.setOnClickListener { dismiss() }
    }

    interface ClickListener {
        fun onCloseStep()
    }
}
