/*
 * Second login step, where the user enters a six-digit 2FA code. The fragment reads email and
 * password from its arguments bundle and sends them with the typed code to
 * LoginOtpViewModel.login. It then renders each LoginOtpState as an inline error, a toast or
 * button progress. The paste button shows only when the field is empty and the clipboard's first
 * item is exactly six digits. The clear button shows while the field has text, and the text
 * watcher and onResume keep the two buttons in step.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp.login

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View

import androidx.lifecycle.Observer
import androidx.transition.TransitionManager

import kotlinx.android.synthetic.main.fragment_login_otp.*

import org.koin.androidx.viewmodel.ext.android.viewModel

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.AnalyticsManager.Event
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.hideKeyboard
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.inputlistener.EditTextChangedListener

import timber.log.Timber

class LoginOtpFragment : BaseFragmentNavigation(R.layout.fragment_login_otp) {

    private val viewModel: LoginOtpViewModel by viewModel()
    /**
     * Resolved on first access, which happens in handleClipBoard from the text watcher or
     * onResume.
     */
    private val clipBoard by lazy { activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }

    /**
     * Remembers whether the error is shown, so showErrorState runs a transition only when
     * visibility actually flips.
     */
    private var errorAnimationVisibility = false

    companion object {
        private const val EMAIL_KEY = "email"
        private const val PASSWORD_KEY = "password"

        /**
         * Credentials travel in the arguments bundle and are read back on Confirm, falling back to
         * empty strings if they are missing.
         */
        fun getInstance(email: String, password: String) = LoginOtpFragment()
                .apply {
                    arguments = Bundle()
                            .apply {
                                putString(EMAIL_KEY, email)
                                putString(PASSWORD_KEY, password)
                            }
                }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setNoBackUpText()

        showErrorState(false)

        etOtp.addTextChangedListener(
                EditTextChangedListener {
                    // Skips the update when the fragment has no view.
                    if (this@LoginOtpFragment.view == null) return@EditTextChangedListener
                    // An empty field lets the paste button come back if the clipboard holds a
                    // code; any text swaps paste for clear. Every edit hides the error.
                    if (it.isEmpty()) {
                        handleClipBoard()
                        btnClear.gone()
                    } else {
                        btnClear.visible()
                        btnPaste.gone()
                    }
                    showErrorState(false)
                }
        )

        toolbar.setBtnBackClicked {
            AnalyticsManager.sendEvent(Event.Auth2FABack)
            Navigation.goBack()
        }

        btnPaste.setOnClickListener {
            AnalyticsManager.sendEvent(Event.Auth2FAPaste)
            val text = getClipBoardText()
            etOtp.setText(text)
            // Puts the cursor after the pasted text.
            etOtp.setSelection(text.length)
        }

        btnClear.setOnClickListener {
            etOtp.setText("")
        }

        btnConfirm.setOnButtonClicked {
            etOtp.hideKeyboard()
            AnalyticsManager.sendEvent(Event.Auth2FAConfirm)
            val email = arguments?.getString(EMAIL_KEY) ?: ""
            val password = arguments?.getString(PASSWORD_KEY) ?: ""
            viewModel.login(email, password, etOtp.text.toString())
        }

        viewGoogleAuthentication.setOnClickListener {
            AnalyticsManager.sendEvent(Event.Auth2FAOpenGA)
        }

        viewModel.state
                .observe(
                        viewLifecycleOwner,
                        Observer { renderState(it) }
                )
    }

    override fun onResume() {
        super.onResume()

        handleClipBoard()
        // Runs the check a second time on a later message-queue pass, after the immediate check
        // above.
        etOtp.post { handleClipBoard() }

        viewGoogleAuthentication.setup(requireActivity().packageManager)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Stops the view model's running task together with the view.
        viewModel.cancelTask()
    }

    private fun renderState(state: LoginOtpState) {
        // An incorrect code shows the inline error plus a toast through showErrorState, and other
        // errors show a generic toast. Progress is applied on every state.
        if (state.otpIsIncorrect.once) {
            showErrorState(true)
        }

        if (state.error.once) {
            showToast(R.string.something_went_wrong)
        }

        btnConfirm.setProgress(state.inProgress)
    }

    private fun setNoBackUpText() {
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                AnalyticsManager.sendEvent(Event.Auth2FASupport)
                SharedActions.openURL(R.string.url_dont_have_backup_generated, requireContext())
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = requireContext().color(R.color.primary)
            }
        }
        // Example: authorizedText of 10 characters plus a 5-character link gives 16 characters.
        // The span covers 10 to 15, so the trailing dot at index 15 is left out.
        val authorizedText = "${tvNoBackup.text} "
        val clickableText = getString(R.string.fill_in_this_form)

        tvNoBackup.movementMethod = LinkMovementMethod.getInstance()
        tvNoBackup.setText(
                SpannableString("$authorizedText$clickableText.")
                        .apply {
                            setSpan(
                                    clickableSpan,
                                    authorizedText.length,
                                    length - 1,  // -1 for dot
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                            )
                        }
        )
    }

    private fun showErrorState(show: Boolean) {
        if (show != errorAnimationVisibility)
            TransitionManager.beginDelayedTransition(root)

        errorAnimationVisibility = show
        if (show) {
            // The field is deselected while the error shows and selected otherwise. A toast
            // appears each time the error is shown.
            etOtp.isSelected = false
            tvError.visible()
            showToast(R.string.wrong_email_password_or_2fa)
        } else {
            etOtp.isSelected = true
            tvError.gone()
        }
    }

    private fun handleClipBoard() {
        try {
            // Reads only the first clip item, and uses an empty string when there is no clip or no
            // items.
            val clipBoardOtp = if (clipBoard.primaryClip?.itemCount ?: 0 > 0)
                clipBoard.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
            else ""

            // True when no non-digit is found. An empty string also passes, which is why emptiness
            // is checked separately. For example, "123456" shows paste, while "12 3456" or
            // "1234567" do not.
            val clipBoardOtpNumeric = !clipBoardOtp.contains("\\D+".toRegex())

            etOtp?.run {
                val etOtpEmpty = this.text?.isEmpty() ?: true
                togglePasteButton(
                        etOtpEmpty
                                && clipBoardOtp.isNotEmpty()
                                && clipBoardOtpNumeric
                                && clipBoardOtp.length == 6
                )
            }
        } catch (ex: Exception) {
            // Any failure while reading the clipboard is only logged, and the paste button keeps
            // its current visibility.
            Timber.e(ex)
        }
    }

    private fun getClipBoardText(): String =
            if ((clipBoard.primaryClip?.itemCount ?: 0) > 0)
                clipBoard.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
            else ""

    /**
     * Hiding paste does not bring clear back; the text watcher shows clear when the field has
     * text.
     */
    private fun togglePasteButton(show: Boolean) {
        if (show) {
            btnPaste.visible()
            btnClear.gone()
        } else {
            btnPaste.gone()
        }
    }
}
