/*
 * Runs the screen where the user types the four-digit code sent to the phone number passed in
 * through getInstance. Each field has a DigitTextChangeListener plus focus, key and editor
 * listeners that move focus along the fields. Filling the last field or pressing Done joins the
 * digits and hands them to the view model. The verify and resend states observed in onViewCreated
 * drive a loading dialog, toasts, field backgrounds and the resend countdown. On success they call
 * the parent step's goNext.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.steps.mobile.verify

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import kotlinx.android.synthetic.main.fragment_kyc_mobile_verify.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.kyc.KycBaseFragment
import mob.exchange.tech.conn.ui.fragments.kyc.steps.mobile.KycMobileStepFragment
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.showKeyboard
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import org.koin.androidx.viewmodel.ext.android.viewModel

class KycVerifyMobileFragment : KycBaseFragment(R.layout.fragment_kyc_mobile_verify) {
	companion object {
		private const val MOBILE_CODE_KEY = "mobileCodeKey"
		private const val MOBILE_PHONE_KEY = "mobilePhoneKey"
		
		fun getInstance(mobileCode: String, mobilePhone: String) = KycVerifyMobileFragment().apply {
			arguments = Bundle().apply {
				putString(MOBILE_CODE_KEY, mobileCode)
				putString(MOBILE_PHONE_KEY, mobilePhone)
			}
		}
	}
	
	override val viewModel: KycVerifyMobileViewModel by viewModel()
	
	/**
	 * Holds the four digit fields in input order; setupDigits refills it, so an index here matches
	 * the i that each field's listeners captured.
	 */
	private val digitViews = mutableListOf<EditText>()
	
	private fun getMobileRootFragment() = parentFragment as? KycMobileStepFragment
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		
		// Missing arguments become empty strings before they reach the view model and the
		// description text.
		val mobileCode = arguments?.getString(MOBILE_CODE_KEY).orEmpty()
		val mobilePhone = arguments?.getString(MOBILE_PHONE_KEY).orEmpty()
		viewModel.setPhone(mobileCode, mobilePhone)
		
		description.text = getString(R.string.kyc_verify_mobile_description, mobileCode + mobilePhone)
		
		setupDigits()
		
		btnResend.setOnClickListener { viewModel.resendCode() }
		btnBack.setOnClickListener {
			AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCPhoneVerifyBack)
			Navigation.goBack()
		}
		
		// When the loading dialog is dismissed, any verification in flight is cancelled and the
		// fields are cleared, putting the keyboard back on the first field.
		loadingDialog.setOnDismiss {
			viewModel.cancelVerifying()
			digitViews.forEach { it.setText("") }
			digitViews[0].showKeyboard()
		}
		
		viewModel.getResendCodeState().observe(viewLifecycleOwner) { handleResendState(it) }
		viewModel.verifyState.observe(viewLifecycleOwner) { handleVerifyState(it) }
	}
	
	override fun canGoBack(): Boolean {
		viewModel.cancelWork()
		return super.canGoBack()
	}
	
	private fun handleVerifyState(state: VerifyMobileCodeState) = with(state) {
		when {
			inProgress -> loadingDialog.showNow(childFragmentManager, null)
			
			else -> {
				loadingDialog.dismiss(false)
				
				// The flag is read into a local so that clearing the fields, the toast and the red
				// background all follow a single reading.
				val incorrectCode = codeIsIncorrect.once
				
				if (incorrectCode) {
					digitViews.forEach { it.setText("") }
					digitViews[0].showKeyboard()
					showToast(R.string.incorrect_verification_code)
				}
				
				// This runs for every state that is not in progress, so a state without an
				// incorrect code restores the normal border.
				setIncorrectCodeBackground(incorrectCode)
				
				if (isError.once) showToast(R.string.something_went_wrong)
				
				if (success) {
					AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCPhoneVerified)
					viewModel.cancelWork()
					getMobileRootFragment()?.goNext()
				}
			}
		}
	}
	
	private fun handleResendState(state: ResendMobileCodeState) = with(state) {
		if (inProgress) {
			progressResend.visible()
			btnResend.gone()
			resendWaitingContainer.gone()
		} else {
			progressResend.gone()
			
			if (isError.once) showToast(R.string.something_went_wrong)
			
			// seconds is the wait left before another resend. 0 shows the button; anything else
			// shows the countdown, so 7 gives "... 00:07" and 42 gives "... 00:42".
			if (seconds == 0) {
				btnResend.visible()
				resendWaitingContainer.gone()
			} else {
				btnResend.gone()
				resendWaitingContainer.visible()
				tvResendTime.text = buildString {
					append("... ")
					if (seconds < 10) append("00:0")
					else append("00:")
					append(seconds)
				}
			}
		}
	}
	
	private fun setupDigits() {
		digitViews.clear()
		
		digitViews.add(digitOne)
		digitViews.add(digitTwo)
		digitViews.add(digitThree)
		digitViews.add(digitFour)
		
		digitViews.forEachIndexed { i, digitView ->
			digitView.addTextChangedListener(
				DigitTextChangeListener(
					onTextInvalid = {
						setIncorrectCodeBackground(false)
						digitView.setText("")
					},
					goToNextDigit = {
						setIncorrectCodeBackground(false)
						if (i == digitViews.lastIndex) {
							// Filling the last field submits the code, while earlier fields pass
							// focus forward; verifyCode sends nothing if any field is still empty.
							verifyCode()
						} else {
							digitViews[i + 1].requestFocus()
						}
					}
				)
			)
			
			// An empty digit taking focus passes it on to the first empty digit
			digitView.setOnFocusChangeListener { _, focused ->
				if (focused && digitView.text.isEmpty()) {
					digitViews.find { it.text.isEmpty() }?.let { emptyDigitView ->
						if (emptyDigitView != digitView) emptyDigitView.requestFocus()
					}
				}
			}
			
			// On a Delete key-down in any field but the first, focus moves back one field;
			// returning false leaves the key unconsumed.
			digitView.setOnKeyListener { _, _, event ->
				if (
					event?.action == KeyEvent.ACTION_DOWN
					&& event.keyCode == KeyEvent.KEYCODE_DEL
					&& i != 0
				) {
					digitViews[i - 1].requestFocus()
				}
				
				false
			}
			
			digitView.setOnEditorActionListener { _, actionId, _ ->
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					verifyCode()
					true
				} else {
					false
				}
			}
		}
		
		digitViews[0].showKeyboard()
	}
	
	private fun verifyCode() {
		val code = digitViews.map { it.text.toString() }
		// An empty field means the code is incomplete, so nothing is sent; fields holding 1, 2, 3
		// and 4 are joined in order into "1234".
		if (code.contains("")) return
		viewModel.verifyCode(buildString { code.forEach { itemCode -> append(itemCode) } })
	}
	
	/**
	 * Colours all fields together: red when the code was rejected, otherwise the normal border,
	 * which typing in any field restores.
	 */
	private fun setIncorrectCodeBackground(incorrect: Boolean) {
		val background =
			if (incorrect) R.drawable.bg_background_light_r2_red else R.drawable.bg_background_light_r2_secondary_border
		digitViews.forEach { it.setBackgroundResource(background) }
	}
}
