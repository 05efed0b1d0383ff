/*
 * Shows the two-factor setup link from OtpSavingViewModel in three forms: as a QR image, as the
 * text after "secret=" that can be copied, and through GoogleAuthenticationView. Each button sends
 * an analytics event before it acts. Back calls Navigation.goBack. Next asks the parent
 * OtpCreateRootFragment to show the confirm screen. The link is read once in onViewCreated and
 * feeds all three views, so they always show the same value.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp.create.saving

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidmads.library.qrgenearator.QRGContents
import androidmads.library.qrgenearator.QRGEncoder
import androidx.appcompat.widget.AppCompatImageView
import org.koin.androidx.viewmodel.ext.android.viewModel
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.auth.otp.GoogleAuthenticationView
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.OtpCreateRootFragment
import mob.exchange.tech.conn.ui.views.ProgressButtonView
import mob.exchange.tech.conn.ui.views.ToolbarView
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.copyText
import mob.exchange.tech.conn.utils.extensions.dip
import mob.exchange.tech.conn.utils.extensions.showToast

class OtpSavingFragment : BaseFragmentNavigation(R.layout.fragment_otp_creation_saving)
{
	private val viewModel : OtpSavingViewModel by viewModel()
	/**
	 * Resolved on first use. It is null when the parent is not an OtpCreateRootFragment, and in
	 * that case Next only sends its analytics event.
	 */
	private val rootScreen: OtpCreateRootFragment? by lazy {
		parentFragment as? OtpCreateRootFragment
	}


	override fun onViewCreated(
		view : View, savedInstanceState : Bundle?)
	{
		requireView().findViewById<ToolbarView>(R.id.toolbar).setBtnBackClicked {
			AnalyticsManager.sendEvent(AnalyticsManager.Event.TwoFASetupBack)
			Navigation.goBack()
		}
		requireView().findViewById<AppCompatImageView>(R.id.btnCopy).setOnClickListener {
			AnalyticsManager.sendEvent(AnalyticsManager.Event.TwoFASetupCopyKey)
			// Copies the text currently in tvOtpLink, which is the part returned by
			// getOtpLinkToken and not the full link. The QR image and GoogleAuthenticationView
			// still get the full link.
			copyText(getString(R.string.two_fa_description), requireView().findViewById<TextView>(R.id.tvOtpLink).text.toString())
			requireContext().showToast(getString(R.string.two_fa_copy_message))
		}
		requireView().findViewById<ProgressButtonView>(R.id.btnNext).setOnButtonClicked {
			AnalyticsManager.sendEvent(AnalyticsManager.Event.TwoFASetupNext)
			rootScreen?.showConfirmSavingScreen()
		}
		// If the cache had no metadata, the link is an empty string, and getOtpLinkToken then
		// shows "".
		val tokenLink = viewModel.getOtpLink()
		requireView().findViewById<TextView>(R.id.tvOtpLink).text = getOtpLinkToken(tokenLink)
		requireView().findViewById<GoogleAuthenticationView>(R.id.viewGoogleAuthentication).setup(requireActivity().packageManager, tokenLink)

		requireView().findViewById<GoogleAuthenticationView>(R.id.viewGoogleAuthentication).setOnClickListener {
			AnalyticsManager.sendEvent(AnalyticsManager.Event.TwoFASetupGAExportKey)
		}

		// The bitmap size is the layout width of ivQr passed through dip(). The full link is
		// encoded as plain text.
		val qrgEncoder = QRGEncoder(tokenLink, null, QRGContents.Type.TEXT, requireView().findViewById<AppCompatImageView>(R.id.ivQr).layoutParams.width.dip())
		val bitmap = qrgEncoder.encodeAsBitmap()
		requireView().findViewById<AppCompatImageView>(R.id.ivQr).setImageBitmap(bitmap)

	}

	// Everything after the last "secret=" in the link
	private fun getOtpLinkToken(otpLink : String) : String
	{
		// If "secret=" is absent, lastIndexOf gives -1 and the start becomes 6, so the text shown
		// is the link minus its first six characters; a link shorter than six characters, or an
		// empty one, gives "" because the start is capped at the link length.
		val startIndex = (otpLink.lastIndexOf("secret=") + "secret=".length).coerceAtMost(otpLink.length)
		return otpLink.substring(startIndex, otpLink.length)
	}

}
