/*
 * Wires the back and Next buttons and renders OtpDescriptionState. Next calls createOtp. The
 * observer asks the parent root screen to show the backup screen once creation succeeds. Otherwise
 * it shows a toast for an error and copies inProgress onto the Next button.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp.create.decription

import android.os.Bundle
import android.view.View
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.OtpCreateRootFragment
import mob.exchange.tech.conn.ui.views.ProgressButtonView
import mob.exchange.tech.conn.ui.views.ToolbarView
import mob.exchange.tech.conn.utils.extensions.showToast
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * Explains 2FA; Next creates the OTP and moves on to the backup code screen.
 */
class OtpDescriptionFragment : BaseFragmentNavigation(R.layout.fragment_otp_creation_description) {

    private val viewModel: OtpDescriptionViewModel by lazy { getViewModel() }

    /**
     * This is null when the fragment is not hosted by OtpCreateRootFragment; a successful creation
     * then opens nothing.
     */
    private val rootScreen by lazy { parentFragment as? OtpCreateRootFragment }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<ToolbarView>(R.id.toolbar)!!.btnBackClicked = { Navigation.goBack() }
        view.findViewById<ProgressButtonView>(R.id.btnNext)!!.onButtonClicked = { viewModel.createOtp() }
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            if (state.created.once) {
                rootScreen?.showBackupScreen()
                // Returning early leaves the button's progress as it was for the created state.
                return@observe
            }
            if (state.error.once) showToast(R.string.something_went_wrong)
            view.findViewById<ProgressButtonView>(R.id.btnNext)!!.progress = state.inProgress
        }
    }
}
