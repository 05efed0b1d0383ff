/*
 * Shows a rejection message with exit, support and OK actions. The message is a comment passed in
 * through getInstance, or a default text when none is given. Each button first sends its own
 * analytics event, then either goes back or opens the support form.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.reject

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

class KycRejectFragment : BaseFragmentNavigation(R.layout.fragment_kyc_reject) {

    companion object {
        private const val COMMENT_KEY = "commentKey"
        /**
         * The comment is stored in the arguments bundle rather than a field, so it is still
         * available when the system recreates the fragment.
         */
        fun getInstance(comment: String): KycRejectFragment {
            val fragment = KycRejectFragment()
            fragment.arguments = Bundle().apply {
                putString(COMMENT_KEY, comment)
            }
            return fragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ToolbarView>(R.id.toolbarReject).setBtnBackClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCRejectedExitKYC)
            Navigation.goBack()
        }
        requireView().findViewById<AppCompatButton>(R.id.btnSupport).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCRejectedSupport)
            SharedActions.openSupportForm(requireContext())
        }
        requireView().findViewById<AppCompatButton>(R.id.btnOk).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCRejectedOK)
            Navigation.goBack()
        }
        // A missing arguments bundle and a missing key both give an empty string, which selects
        // the default text below.
        val commentKey = arguments?.getString(COMMENT_KEY) ?: ""

        // For example, getInstance("") shows the reject text, a newline, then the terms-of-use
        // string, while getInstance("Blurry photo") shows only "Blurry photo".
        val rejectReason = commentKey.ifEmpty {
            getString(R.string.kyc_reject_text) + "\n" + getString(R.string.url_terms_of_use_generated)
        }
        requireView().findViewById<TextView>(R.id.tvReject).text = rejectReason
    }
}
