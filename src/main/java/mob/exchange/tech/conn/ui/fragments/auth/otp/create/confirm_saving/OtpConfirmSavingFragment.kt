/*
 * Fragment that collects a six-digit code and sends it, with the cached otpId, to the view model
 * for confirmation. Whenever the field is empty and the clipboard holds exactly six digits, it
 * offers a paste button. It checks this when the field is cleared, on resume, and again after the
 * field's next posted message. It renders observed state by moving to the parent's verification
 * screen, locking the field around an activated code, toggling progress, or showing inline error
 * text or a toast.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp.create.confirm_saving

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.transition.TransitionManager

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.repository.auth.otp.OtpCreationCache
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.auth.otp.GoogleAuthenticationView
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.OtpCreateRootFragment
import mob.exchange.tech.conn.ui.views.ProgressButtonView
import mob.exchange.tech.conn.ui.views.ToolbarView
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.hideKeyboard
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.inputlistener.EditTextChangedListener
import mob.exchange.tech.conn.navigation.Navigation

import org.koin.androidx.viewmodel.ext.android.getViewModel

import timber.log.Timber

class OtpConfirmSavingFragment :
    BaseFragmentNavigation(R.layout.fragment_otp_creation_confirm_saving) {

    /**
     * Resolved through Koin on first use, after the fragment is attached.
     */
    private val viewModel: OtpConfirmSavingViewModel by lazy {
        getViewModel()
    }

    /**
     * Null when the parent is not an OtpCreateRootFragment; the forward step in renderState then
     * does nothing.
     */
    private val rootScreen: OtpCreateRootFragment? by lazy {
        parentFragment as? OtpCreateRootFragment
    }

    private val clipBoard: ClipboardManager by lazy {
        // Looked up from the hosting activity's system services on first access.
        activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    /**
     * Last error visibility applied, so showErrorState animates only on a real change.
     */
    private var errorAnimationVisibility = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Starting with the error hidden also marks the field as selected.
        showErrorState(false)

        requireView().findViewById<ToolbarView>(R.id.toolbar).setBtnBackClicked {
            Navigation.goBack()
        }

        requireView().findViewById<AppCompatEditText>(R.id.etOtp).addTextChangedListener(
            EditTextChangedListener {
                // Clearing the field re-checks the clipboard so paste can reappear; any text swaps
                // paste for the clear button, and every edit hides the error.
                if (it.isEmpty()) {
                    handleClipBoard()

                    requireView().findViewById<AppCompatImageView>(R.id.btnClear).gone()
                } else {
                    requireView().findViewById<AppCompatImageView>(R.id.btnClear).visible()

                    requireView().findViewById<TextView>(R.id.btnPaste).gone()
                }

                showErrorState(false)
            }
        )

        requireView().findViewById<AppCompatEditText>(R.id.etOtp).setOnEditorActionListener { _, action, _ ->
            when (action) {
                // The keyboard's Done action submits just like the confirm button; returning true
                // consumes it.
                EditorInfo.IME_ACTION_DONE -> {
                    confirm()

                    true
                }

                else -> {
                    false
                }
            }
        }

        requireView().findViewById<TextView>(R.id.btnPaste).setOnClickListener {
            // Pastes whatever the first clip item holds, without repeating the six-digit check.
            val code = getClipBoardText()

            requireView().findViewById<AppCompatEditText>(R.id.etOtp).setText(code)
            // Puts the cursor after the pasted text, e.g. at 6 for "123456".
            requireView().findViewById<AppCompatEditText>(R.id.etOtp).setSelection(code.length)
        }

        requireView().findViewById<AppCompatImageView>(R.id.btnClear).setOnClickListener {
            requireView().findViewById<AppCompatEditText>(R.id.etOtp).setText("")
        }

        requireView().findViewById<ProgressButtonView>(R.id.btnConfirm).setOnButtonClicked {
            confirm()
        }

        requireView().findViewById<GoogleAuthenticationView>(R.id.viewGoogleAuthentication)
            .setup(requireActivity().packageManager)

        // Tied to the view lifecycle so rendering stops when the view is destroyed.
        viewModel.state.observe(viewLifecycleOwner, this::renderState)
    }

    override fun onResume() {
        super.onResume()

        handleClipBoard()

        // Checks the clipboard a second time once the posted message runs.
        requireView().findViewById<AppCompatEditText>(R.id.etOtp).post {
            handleClipBoard()
        }
    }

    private fun renderState(state: OtpConfirmSavingState) {
        // One-shot flag; returning skips all other rendering on the navigation pass.
        if (state.goForward.once) {
            rootScreen?.showVerificationScreen()

            return
        }

        // With an activated code, the field becomes a read-only display: no keyboard, focus,
        // cursor or key listener, and paste and clear stay hidden.
        if (state.activatedOtp.isNotEmpty()) {
            requireView().findViewById<AppCompatImageView>(R.id.btnClear).gone()

            requireView().findViewById<TextView>(R.id.btnPaste).gone()

            requireView().findViewById<AppCompatEditText>(R.id.etOtp).inputType =
                InputType.TYPE_NULL

            requireView().findViewById<AppCompatEditText>(R.id.etOtp).isFocusable = false

            requireView().findViewById<AppCompatEditText>(R.id.etOtp).isFocusableInTouchMode =
                false

            requireView().findViewById<AppCompatEditText>(R.id.etOtp).isCursorVisible = false

            requireView().findViewById<AppCompatEditText>(R.id.etOtp).keyListener = null

            requireView().findViewById<AppCompatEditText>(R.id.etOtp).setText(state.activatedOtp)
        }

        requireView().findViewById<ProgressButtonView>(R.id.btnConfirm).setProgress(state.inProgress)

        // Wrong-code and error flags are one-shot, so each error appears only on the first render
        // of that state.
        if (state.wrongCode.once) {
            showErrorState(true)
        }

        if (state.error.once) {
            showToast(R.string.something_went_wrong)
        }
    }

    private fun showErrorState(show: Boolean) {
        if (show != errorAnimationVisibility) {
            // Started before visibilities change so the root animates the error text in or out.
            TransitionManager.beginDelayedTransition(requireView().findViewById(R.id.root))
        }

        errorAnimationVisibility = show

        if (show) {
            // The field's selected flag is cleared while the error shows and set otherwise.
            requireView().findViewById<AppCompatEditText>(R.id.etOtp).isSelected = false

            requireView().findViewById<TextView>(R.id.tvError).visible()
        } else {
            requireView().findViewById<AppCompatEditText>(R.id.etOtp).isSelected = true

            requireView().findViewById<TextView>(R.id.tvError).gone()
        }
    }

    private fun confirm() {
        val etOtp = requireView().findViewById<AppCompatEditText>(R.id.etOtp)

        hideKeyboard(etOtp)

        // When no OTP metadata is cached, 0 is sent as the id.
        viewModel.confirm(OtpCreationCache.otpMeta?.otpId ?: 0L, etOtp.text.toString())
    }

    private fun handleClipBoard() {
        try {
            // Text of the first clip item, or "" when there is no clip or it has no items.
            val clipItem =
                if (clipBoard.primaryClip?.itemCount ?: 0 > 0) clipBoard.primaryClip?.getItemAt(
                    0
                )?.text?.toString().orEmpty()
                else ""

            // True when no non-digit character appears; with the length check, "123456" passes and
            // "12a456" fails.
            val isCorrectClipStructure = !Regex("\\D+").containsMatchIn(clipItem)

            // Offer pasting only a six-digit code into an empty field
            if (requireView().findViewById<AppCompatEditText>(R.id.etOtp)
                    .text.isNullOrEmpty() && clipItem.isNotEmpty() && isCorrectClipStructure && clipItem.length == 6
            ) {
                togglePasteButton(true)
            } else {
                togglePasteButton(false)
            }
        } catch (e: Exception) {
            // Failures from clipboard access are logged, and the paste button keeps its current
            // visibility.
            Timber.e(e)
        }
    }

    private fun getClipBoardText(): String {
        // Same first-item extraction as handleClipBoard, without the digit or length checks.
        return if (clipBoard.primaryClip?.itemCount ?: 0 > 0)
            clipBoard.primaryClip?.getItemAt(0)?.text?.toString().orEmpty()
        else ""
    }

    private fun togglePasteButton(show: Boolean) {
        val viewModelState = viewModel.state.value

        // Before the first state arrives, or once a code is activated, the buttons are left as
        // they are.
        if (viewModelState == null || viewModelState.activatedOtp.isNotEmpty()) {
            return
        }

        if (show) {
            requireView().findViewById<TextView>(R.id.btnPaste).visible()

            // Showing paste hides clear; hiding paste leaves clear untouched.
            requireView().findViewById<AppCompatImageView>(R.id.btnClear).gone()
        } else {
            requireView().findViewById<TextView>(R.id.btnPaste).gone()
        }
    }
}
