/*
 * Confirms an email token during two-factor setup and renders OtpVerificationViewModel state. A
 * token can come in two ways: from the getInstance argument on view creation, or later through
 * verifyEmailToken. Both paths end in viewModel.verifyEmail. State updates drive a progress
 * overlay and an error toast. On success they call finishFlow(true) on the parent
 * OtpCreateRootFragment.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp.create.verification

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import org.koin.androidx.viewmodel.ext.android.viewModel
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.OtpCreateRootFragment
import mob.exchange.tech.conn.ui.fragments.auth.view.ResendEmailView
import mob.exchange.tech.conn.ui.views.ToolbarView
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible

class OtpVerificationFragment : BaseFragmentNavigation(R.layout.fragment_otp_creation_verification)
{
	private val viewModel : OtpVerificationViewModel by viewModel()
	private val rootScreen: OtpCreateRootFragment? by lazy {
		parentFragment as? OtpCreateRootFragment
	}


	companion object
	{
		// The same key is used to store the token in getInstance and to clear it in onViewCreated.
		private const val EMAIL_TOKEN_KEY = "emailTokeKey"


		fun getInstance(emailToken : String) : OtpVerificationFragment
		{
			val result = OtpVerificationFragment()
			val arguments = Bundle()
			arguments.putString(EMAIL_TOKEN_KEY, emailToken)
			result.arguments = arguments

			return result
		}
	}



	override fun onViewCreated(
		view : View, savedInstanceState : Bundle?)
	{
		requireView().findViewById<ToolbarView>(R.id.toolbar).setBtnBackClicked {
			AnalyticsManager.sendEvent(AnalyticsManager.Event.TwoFASetupNext)
			Navigation.goBack()
		}
		val token = arguments?.getString(EMAIL_TOKEN_KEY)
		if (token != null)
		{
			// The argument is cleared before verifying, because arguments stay with the fragment
			// instance. Without this, a recreated view would send the same token again.
			arguments?.putString(EMAIL_TOKEN_KEY, null)
			verifyEmailToken(token)
		}
		requireView().findViewById<ResendEmailView>(R.id.viewResend).setEmail(viewModel.getEmail())
		requireView().findViewById<ResendEmailView>(R.id.viewResend).setOnSupportClick {
			AnalyticsManager.sendEvent(AnalyticsManager.Event.TwoFASetupSupport)
		}

		viewModel.state.observe(viewLifecycleOwner) {
			renderState(it)
		}
	}


	/**
	 * Only forwards to the view model. The outcome still reaches the screen through state and
	 * renderState.
	 */
	fun verifyEmailToken(emailToken : String)
	{
		viewModel.verifyEmail(emailToken)
	}

	private fun renderState(state : OtpVerificationState)
	{
		// Success is handled first and returns early, so the progress and error parts of that same
		// state are not rendered.
		if (state.getSuccess().once)
		{
			rootScreen?.finishFlow(true)
			return
		}
		if (state.getInProgress())
		{
			requireView().findViewById<FrameLayout>(R.id.progress).visible()
		} else
		{
			requireView().findViewById<FrameLayout>(R.id.progress).gone()
		}

		if (state.getError().once)
		{
			showToast(R.string.something_went_wrong)
			// The overlay is hidden again here, so an error state that also has inProgress set
			// still ends with no overlay.
			requireView().findViewById<FrameLayout>(R.id.progress).gone()
		}
	}
}
