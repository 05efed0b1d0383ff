/*
 * Shows the backup code read from the view model and lets the user copy it to the clipboard, which
 * also shows a toast. The Confirm button stays disabled until the backup checkbox is ticked.
 * Confirming asks the parent OTP creation screen to show its saving screen. Back, Copy and Confirm
 * each send their own analytics event.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp.create.backup_code

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import kotlinx.android.synthetic.main.fragment_otp_creation_backup.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.OtpCreateRootFragment
import mob.exchange.tech.conn.ui.views.ProgressButtonView
import mob.exchange.tech.conn.ui.views.ToolbarView
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.copyText
import mob.exchange.tech.conn.utils.extensions.showToast
import org.koin.androidx.viewmodel.ext.android.getViewModel

class OtpBackupCodeFragment : BaseFragmentNavigation(R.layout.fragment_otp_creation_backup) {

    private val viewModel by lazy { getViewModel<OtpBackupCodeViewModel>() }

    /**
     * The safe cast gives null when the parent is not the OTP creation root, so Confirm then only
     * sends its analytics event.
     */
    private val rootScreen by lazy { parentFragment as? OtpCreateRootFragment }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        toolbar.setBtnBackClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.TwoFASetupBackupBack)
            Navigation.goBack()
        }

        // Both listener arguments are ignored; the button state is recomputed from
        // cbBackup.isChecked each time.
        cbBackup.setOnCheckedChangeListener { _, _ ->
            updateConfirmAvailability()
        }

        tvBackupCode.text = viewModel.backupCode

        btnCopy.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.TwoFASetupBackupCopy)
            // This copies the text shown in the view, so it is an empty string when the cache held
            // no OTP metadata.
            copyText(getString(R.string.backup_code), tvBackupCode.text.toString())
            requireContext().showToast(getString(R.string.backup_code_copy_message))
        }

        btnConfirm.setOnButtonClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.TwoFASetupBackupConfirm)
            rootScreen?.showSavingScreen()
        }
        // Runs once after the listeners are set, so the button starts in the state the checkbox
        // currently has.
        updateConfirmAvailability()
    }


    // Confirm is only usable once the user has ticked that the backup code is saved.
    private fun updateConfirmAvailability() {
        val enabled = cbBackup.isChecked

        // Checked uses the full primary and accent colours; unchecked uses the _25 and _50 colour
        // variants.
        if (enabled) {
            btnConfirm.setButtonTint(requireContext().color(R.color.primary))
            btnConfirm.setTextColor(requireContext().color(R.color.textAccent))
        } else {
            btnConfirm.setButtonTint(requireContext().color(R.color.primary_25))
            btnConfirm.setTextColor(requireContext().color(R.color.textAdditional_50))
        }

        // The enabled flag is set along with the colours, so the look and the clickability always
        // match.
        btnConfirm.setButtonIsEnable(enabled)
    }
}
