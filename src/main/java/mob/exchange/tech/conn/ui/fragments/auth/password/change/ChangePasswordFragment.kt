/*
 * Lets the user change their password: the fragment reads the current and new password from two
 * PasswordView fields, passes them to ChangePasswordViewModel.changePassword, and redraws itself
 * from each ChangePasswordState the view model posts. Typing in either field clears that field's
 * error and re-checks whether confirm is enabled. The new-password field also drives a
 * PasswordPopUpWindow, which is shown on click or focus and dismissed on blur, pause or confirm.
 * The focus listener is added in onResume and removed in onPause, so focus changes drive the
 * pop-up only while the fragment is resumed.
 */
package mob.exchange.tech.conn.ui.fragments.auth.password.change

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.transition.TransitionManager
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.auth.view.PasswordPopUpWindow
import mob.exchange.tech.conn.ui.fragments.auth.view.PasswordView
import mob.exchange.tech.conn.ui.views.ProgressButtonView
import mob.exchange.tech.conn.ui.views.ToolbarView
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.AnalyticsManager.Event
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import org.koin.androidx.viewmodel.ext.android.viewModel

class ChangePasswordFragment : BaseFragmentNavigation(R.layout.fragment_change_password) {

    private val viewModel: ChangePasswordViewModel by viewModel()

    /**
     * The error state last shown for each field; the show*Error methods compare against these so
     * the layout animates only when an error label actually appears or disappears.
     */
    private var oldPasswordIsIncorrect = false
    private var newPasswordIsIncorrect = false

    /**
     * Created on first use, because requireContext only works once the fragment is attached.
     */
    private val popUpWindow by lazy { PasswordPopUpWindow(requireContext()) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ToolbarView>(R.id.toolbar).setBtnBackClicked {
            AnalyticsManager.sendEvent(Event.SettingsChangePassBack)
            Navigation.goBack()
        }

        // Runs before any listener is set, so the button starts disabled when the current-password
        // field is empty.
        toggleConfirmationAvailability()
        setupOldPasswordView()
        setupNewPasswordView()

        requireView().findViewById<ProgressButtonView>(R.id.btnConfirm).setOnButtonClicked { confirm() }

        // Observed with viewLifecycleOwner so the subscription ends with the view rather than with
        // the fragment.
        viewModel.state.observe(viewLifecycleOwner) { renderState(it) }
    }

    override fun onResume() {
        super.onResume()

        // Added on every resume to pair with the removal in onPause. On gaining focus, the pop-up
        // is checked against the field's current text right away, so it also reflects text entered
        // before the field had focus.
        requireView().findViewById<PasswordView>(R.id.viewNewPassword).addFocusChangeListened { focused ->
            if (focused) {
                popUpWindow.show(requireView().findViewById(R.id.viewNewPassword))
                popUpWindow.checkPassword(requireView().findViewById<PasswordView>(R.id.viewNewPassword).text)
            } else {
                popUpWindow.dismiss()
            }
        }
    }

    override fun onPause() {
        super.onPause()

        requireView().findViewById<PasswordView>(R.id.viewNewPassword).removeFocusChangeListener()
        popUpWindow.dismiss()
    }

    private fun setupOldPasswordView() {
        val v = requireView().findViewById<PasswordView>(R.id.viewOldPassword)
        v.setOnTextChanged {
            showOldPasswordError(false)
            toggleConfirmationAvailability()
        }
        // Finishing input on the current password moves the keyboard to the new-password field.
        v.setOnTextInputFinished { requireView().findViewById<PasswordView>(R.id.viewNewPassword).showKeyboard() }
        v.setOnPasswordVisibilityChanged { AnalyticsManager.sendEvent(Event.SettingsChangePassCurrentEye, it) }
    }

    private fun setupNewPasswordView() {
        val v = requireView().findViewById<PasswordView>(R.id.viewNewPassword)
        v.setOnClickListener {
            popUpWindow.show(v)
            popUpWindow.checkPassword(v.text)
        }
        // Finishing input on the new password submits at once through confirm.
        v.setOnTextInputFinished { confirm() }
        v.setOnTextChanged {
            showNewPasswordError(false)
            // The lambda receives the new text, so the pop-up's checks follow every keystroke.
            popUpWindow.checkPassword(it)
            toggleConfirmationAvailability()
        }
        v.setOnPasswordVisibilityChanged { AnalyticsManager.sendEvent(Event.SettingsChangePassNewEye, it) }
    }

    /**
     * Both field errors are set from every state, so a state without error flags hides them. On
     * success, a toast is shown and the screen is left, and the method returns before progress is
     * touched. Otherwise the button's progress follows s.progress, for example true while
     * changePassword waits for the interactor.
     */
    private fun renderState(s: ChangePasswordState) {
        showOldPasswordError(s.oldPasswordErrorAction.once)
        showNewPasswordError(s.newPasswordErrorAction.once)

        if (s.errorAction.once) showToast(R.string.something_went_wrong)

        if (s.successAction.once) {
            showToast(R.string.password_change_success)
            Navigation.goBack()
            return
        }

        requireView().findViewById<ProgressButtonView>(R.id.btnConfirm).setProgress(s.progress)
    }

    private fun showOldPasswordError(error: Boolean) {
        // Starting a transition only on a change means a keystroke that clears an already hidden
        // error does not trigger an animation.
        if (error != oldPasswordIsIncorrect)
            TransitionManager.beginDelayedTransition(requireView().findViewById(R.id.root))

        oldPasswordIsIncorrect = error

        if (error) {
            requireView().findViewById<PasswordView>(R.id.viewOldPassword).setError(true)
            requireView().findViewById<TextView>(R.id.tvErrorOldPassword).visible()
        } else {
            requireView().findViewById<PasswordView>(R.id.viewOldPassword).setError(false)
            requireView().findViewById<TextView>(R.id.tvErrorOldPassword).gone()
        }
    }

    private fun showNewPasswordError(error: Boolean) {
        // Same pattern as showOldPasswordError, applied to the new-password field and its label.
        if (error != newPasswordIsIncorrect)
            TransitionManager.beginDelayedTransition(requireView().findViewById(R.id.root))

        newPasswordIsIncorrect = error

        if (error) {
            requireView().findViewById<PasswordView>(R.id.viewNewPassword).setError(true)
            requireView().findViewById<TextView>(R.id.tvErrorNewPassword).visible()
        } else {
            requireView().findViewById<PasswordView>(R.id.viewNewPassword).setError(false)
            requireView().findViewById<TextView>(R.id.tvErrorNewPassword).gone()
        }
    }

    private fun confirm() {
        // Both keyboards and the pop-up are closed before the request is sent. The passwords are
        // read from the fields at this moment rather than taken from a cached copy.
        requireView().findViewById<PasswordView>(R.id.viewOldPassword).hideKeyboard()
        requireView().findViewById<PasswordView>(R.id.viewNewPassword).hideKeyboard()
        popUpWindow.dismiss()

        AnalyticsManager.sendEvent(Event.SettingsChangePassConfirm)

        viewModel.changePassword(
            requireView().findViewById<PasswordView>(R.id.viewOldPassword).text,
            requireView().findViewById<PasswordView>(R.id.viewNewPassword).text
        )
    }

    // The confirm button is enabled only once the current password has been entered
    private fun toggleConfirmationAvailability() {
        requireView().findViewById<ProgressButtonView>(R.id.btnConfirm).setButtonIsEnable(
            requireView().findViewById<PasswordView>(R.id.viewOldPassword).text.isNotEmpty()
        )
    }
}
