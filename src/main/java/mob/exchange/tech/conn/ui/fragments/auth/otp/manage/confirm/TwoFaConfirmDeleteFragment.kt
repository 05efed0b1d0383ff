/*
 * Finishes turning off two-factor authentication. It takes a token from the fragment arguments,
 * passes it to ConfirmDeleteOtpViewModel once the view exists, and shows the states the view model
 * posts. The observer is attached in onCreate, before any request can start. Every posted state
 * goes through handleConfirmSate, which toggles the loading overlay and shows a toast on error. On
 * confirmation it also sends an analytics event, shows a toast and navigates back. The description
 * text has the user's email colored inside it.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp.manage.confirm

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.views.ApplicationInfoView
import mob.exchange.tech.conn.ui.views.ToolbarView
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import org.koin.androidx.viewmodel.ext.android.viewModel

class TwoFaConfirmDeleteFragment : BaseFragmentNavigation(R.layout.fragment_two_fa_delete_confirm) {

    private val viewModel: ConfirmDeleteOtpViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        setBottomNavigationVisibility(false)
        viewModel.state.observe(this) {
            it?.let {
                handleConfirmSate(it)
            }
        }
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ToolbarView>(R.id.toolbar_two_fa_link)
            .setBtnBackClicked {
                Navigation.goBack()
            }
        requireView().findViewById<ApplicationInfoView>(R.id.viewAppInfo)
            .setOnFeesAndLimitsClicked {
                SharedActions.openFeesForm(requireContext())
            }
        requireView().findViewById<ApplicationInfoView>(R.id.viewAppInfo)
            .setOnSupportClicked {
                SharedActions.openSupportForm(requireContext())
            }
        setEmail(viewModel.email)
        // The request is sent once; the token is then removed from arguments so a recreated
        // view does not send it again.
        arguments?.getString(TOKEN_KEY)?.let { token ->
            if (token.isNotEmpty()) {
                viewModel.confirmDelete(token)
                arguments?.remove(TOKEN_KEY)
            }
        }
    }

    private fun handleConfirmSate(state: TwoFaConfirmDeleteUiState) {
        if (state.isError) {
            requireContext().showToast(getString(R.string.something_went_wrong))
            requireView().findViewById<FrameLayout>(R.id.loading).gone()
            // This changes the stored state object itself. A recreated fragment that receives this
            // same LiveData value again will not repeat the error toast.
            state.isError = false
        }
        // Error states are built with inProgress false, so the overlay stays hidden after an
        // error.
        if (state.inProgress) {
            requireView().findViewById<FrameLayout>(R.id.loading).visible()
        } else {
            requireView().findViewById<FrameLayout>(R.id.loading).gone()
        }
        if (state.isConfirmed) {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.SuccessRemove2FA)
            showToast(getString(R.string.otp_is_disabled))
            Navigation.goBack()
        }
    }

    private fun setEmail(email: String) {
        // The email is formatted into the description, and its first occurrence is colored. For
        // example, a 12-character email found at index 30 colors indices 30 up to 42.
        val fullText = getString(R.string.two_fa_delete_resend_description, viewModel.email)
        val spannableString = SpannableString(fullText)
        val start = fullText.indexOf(email)
        spannableString.setSpan(
            ForegroundColorSpan(requireContext().color(R.color.textHeader)),
            start,
            start + email.length,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        requireView().findViewById<TextView>(R.id.tvDescription).text = spannableString
    }

    companion object {
        /**
         * The token travels in arguments so it survives fragment recreation until it is sent.
         */
        private const val TOKEN_KEY = "2faConfirmToken"
        /**
         * Creates the screen with the token in its arguments. An empty token sends no request, so
         * the screen stays idle.
         */
        fun getInstance(token: String): TwoFaConfirmDeleteFragment {
            return TwoFaConfirmDeleteFragment().apply {
                arguments = Bundle().apply {
                    putString(TOKEN_KEY, token)
                }
            }
        }
    }
}
