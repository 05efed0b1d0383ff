/*
 * Shows a verification comment handed in through the fragment arguments. Back and OK both leave
 * the screen, and the support button opens the support form. Each action first sends its own
 * analytics event. getInstance is how the comment gets into the arguments Bundle.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.verification

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.views.ToolbarView
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.SharedActions

class KycVerificationCommentFragment : BaseFragmentNavigation(R.layout.fragment_kyc_verification_comment) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Back and OK do the same navigation but log different events.
        requireView().findViewById<ToolbarView>(R.id.toolbarComments).setBtnBackClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCCommentsExitKYC)
            Navigation.goBack()
        }

        requireView().findViewById<AppCompatButton>(R.id.btnSupport).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCCommentsSupport)
            SharedActions.openSupportForm(requireContext())
        }

        requireView().findViewById<AppCompatButton>(R.id.btnOk).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCCommentsOK)
            Navigation.goBack()
        }

        // A missing argument shows an empty text rather than null.
        requireView().findViewById<TextView>(R.id.tvComments).text = arguments?.getString(COMMENT_KEY) ?: ""
    }

    companion object {
        private const val COMMENT_KEY = "commentKey"
        /**
         * The comment is kept in arguments rather than in a field, so it is still there when the
         * system recreates the fragment.
         */
        fun getInstance(comment: String): KycVerificationCommentFragment {
            return KycVerificationCommentFragment().apply {
                arguments = Bundle().apply {
                    putString(COMMENT_KEY, comment)
                }
            }
        }
    }
}
