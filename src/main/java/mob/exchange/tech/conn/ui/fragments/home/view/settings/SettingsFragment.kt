/*
 * Builds the settings screen: it fills in the language and build labels, switches the logout
 * button and account-only sections by login state, and routes every row click through one onClick
 * that logs an analytics event and then navigates or opens a dialog. Logout takes two steps:
 * onLogoutClicked shows a confirmation dialog whose confirm calls viewModel.logout(). The view
 * model's onLogout result comes back through logoutObserver to logout(), which dismisses the
 * dialog and ends the session. The touch ID toggle reads and writes Settings directly, with no
 * view model in between.
 */
package mob.exchange.tech.conn.ui.fragments.home.view.settings

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer

import org.koin.androidx.viewmodel.ext.android.viewModel

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.sockets.datasource.NetworkBroadcast
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.domain.models.common.TAG
import mob.exchange.tech.conn.domain.models.common.single_event.SingleEvent
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.ui.dialogs.LogoutDialog
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.ui.fragments.auth.otp.manage.TwoFaListFragment
import mob.exchange.tech.conn.ui.fragments.auth.password.change.ChangePasswordFragment
import mob.exchange.tech.conn.ui.fragments.auth.pin.PinFragment
import mob.exchange.tech.conn.ui.fragments.home.view.settings.language.LanguageDialog
import mob.exchange.tech.conn.ui.fragments.home.view.settings.view.MenuSelectorView
import mob.exchange.tech.conn.ui.fragments.home.view.settings.view.MenuToggleView
import mob.exchange.tech.conn.ui.fragments.kyc.start.KycStartFragment
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.HardwareUtils
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.language.LanguageHelper

class SettingsFragment : BaseFragmentNavigation(),
    View.OnClickListener,
    MenuToggleView.ToggleListener
{
    // Holds the confirmation dialog currently shown, so a repeat tap does not stack a second one
    // and logout() can dismiss it once a result arrives.
    private var logoutDialog    : AlertDialog?  = null
    private val viewModel       : SettingsViewModel by viewModel()

    // Forwards each Boolean emitted by viewModel.onLogout to logout(), as the logout success flag.
    private val logoutObserver = Observer<Boolean> { logout(it) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setBottomNavigationVisibility(false)
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The language row shows the full name of the current language from LanguageHelper as its
        // extra text, and is then forced visible.
        requireView()
            .findViewById<MenuSelectorView>(R.id.btn_language_settings)
            .setExtra(LanguageHelper.getLanguage().getFull(requireContext()))
        requireView()
            .findViewById<MenuSelectorView>(R.id.btn_language_settings)
            .visibility = View.VISIBLE

        // The version suffix is a literal in this line, so the displayed build only changes when
        // this string is edited.
        requireView().findViewById<TextView>(R.id.tv_build_version).text =
            getString(R.string.build_version) + " 3.3.2"

        // Null events are ignored. True relabels the button as log out and shows the KYC and
        // security sections, while false relabels it as log in and hides them. The click handler
        // still decides its action from Settings.logined(), not from this event.
        RXCache.isLogined().observe(viewLifecycleOwner, Observer<SingleEvent<Boolean>?> { event ->
            if (event != null) {
                if (event.value) {
                    requireView()
                        .findViewById<Button>(R.id.btn_logout_settings)
                        .text = getString(R.string.log_out)
                    requireView().findViewById<MenuSelectorView>(R.id.btn_kyc_settings).visible()
                    requireView().findViewById<LinearLayout>(R.id.security_settings).visible()
                } else {
                    requireView()
                        .findViewById<Button>(R.id.btn_logout_settings)
                        .text = getString(R.string.log_in_from_settings)
                    requireView().findViewById<MenuSelectorView>(R.id.btn_kyc_settings).gone()
                    requireView().findViewById<LinearLayout>(R.id.security_settings).gone()
                }
            }
        })

        requireView().findViewById<MenuSelectorView>(R.id.btn_change_pin_settings).setOnClickListener(this)
        requireView().findViewById<MenuSelectorView>(R.id.btn_otp).setOnClickListener(this)
        requireView().findViewById<MenuSelectorView>(R.id.btn_change_pass_settings).setOnClickListener(this)
        requireView().findViewById<MenuSelectorView>(R.id.btn_language_settings).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn_logout_settings).setOnClickListener(this)
        requireView().findViewById<MenuSelectorView>(R.id.btn_support_settings).setOnClickListener(this)
        requireView().findViewById<MenuSelectorView>(R.id.btn_kyc_settings).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btn_back).setOnClickListener(this)
        requireView().findViewById<MenuSelectorView>(R.id.btn_terms_of_use_settings)?.setOnClickListener(this)
        requireView().findViewById<MenuSelectorView>(R.id.btn_fees_and_limits_settings)?.setOnClickListener(this)
        requireView().findViewById<MenuSelectorView>(R.id.btn_licenses_settings).setOnClickListener(this)

        // The toggle is shown only if HardwareUtils reports fingerprint support, and its checked
        // state starts from the stored Settings.touchIdEnabled() value.
        requireView().findViewById<MenuToggleView>(R.id.btn_toggle_touch_id).setListener(this)
        if(HardwareUtils.canUseFingerprint(requireContext()))
            requireView().findViewById<MenuToggleView>(R.id.btn_toggle_touch_id).visible()
        else requireView().findViewById<MenuToggleView>(R.id.btn_toggle_touch_id).gone()
        requireView().findViewById<MenuToggleView>(R.id.btn_toggle_touch_id).setChecked(Settings.touchIdEnabled())

        // Observed with viewLifecycleOwner, so results stop arriving once this view is destroyed.
        viewModel.onLogout.observe(viewLifecycleOwner, logoutObserver)
    }

    // Each branch compares the clicked id with the id of a view fetched again from this fragment's
    // view, and when runs the first branch that matches. Branches log their analytics event before
    // acting, except back, and logout, which logs inside onLogoutClicked.
    override fun onClick(v: View){
        when(v.id){
            requireView().findViewById<TextView>(R.id.btn_back).id -> {
                Navigation.goBack()
            }
            requireView().findViewById<MenuSelectorView>(R.id.btn_language_settings).id -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.SettingsMainLanguage)
                LanguageDialog()
                    .show(childFragmentManager, "LanguageDialog")
            }
            requireView().findViewById<MenuSelectorView>(R.id.btn_change_pin_settings).id -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.SettingsMainChangePin)
                // PinFragment is opened with the PIN_REQUEST flag set to true, inside the LOGIN
                // flow rather than the default one.
                Navigation.goForward(PinFragment().apply {
                    arguments = Bundle().apply { putBoolean(TAG.PIN_REQUEST.tag, true) }
                }, FlowTag.LOGIN)
            }
            requireView().findViewById<MenuSelectorView>(R.id.btn_change_pass_settings).id -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.SettingsMainChangePass)
                Navigation.goForward(ChangePasswordFragment())
            }
            requireView().findViewById<MenuSelectorView>(R.id.btn_support_settings).id -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.SettingsMainSupport)
                SharedActions.openSupportForm(requireContext())
            }
            requireView().findViewById<MenuSelectorView>(R.id.btn_kyc_settings).id -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.SettingsMainKYC)
                goToKyc()
            }
            // The licenses row opens AboutFragment, not LicensesListFragment, with
            // "MPAndroidChart" passed under the "license" argument, and it is logged as
            // SettingsMainAbout.
            requireView().findViewById<MenuSelectorView>(R.id.btn_licenses_settings).id -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.SettingsMainAbout)
                val fragment = AboutFragment().apply { arguments = Bundle().apply { putString("license", "MPAndroidChart") } }
                Navigation.goForward(fragment)
            }
            requireView().findViewById<MenuSelectorView>(R.id.btn_terms_of_use_settings).id -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.SettingsMainTos)
                SharedActions.openURL(R.string.url_terms_of_use_generated, requireContext())
            }
            requireView().findViewById<MenuSelectorView>(R.id.btn_fees_and_limits_settings).id -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.SettingsMainFees)
                SharedActions.openFeesForm(requireContext())
            }
            requireView().findViewById<Button>(R.id.btn_logout_settings).id -> {
                onLogoutClicked()
            }
            requireView().findViewById<MenuSelectorView>(R.id.btn_otp).id -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.SettingsMain2fa)
                Navigation.goForward(TwoFaListFragment())
            }
        }
    }

    // Called by the touch ID toggle, and the new state is persisted at once in Settings.
    override fun onChanged(checked: Boolean) {
        Settings.enableTouchId(checked)
    }

    // When logged in, a dialog that is already showing turns the tap into a no-op. Otherwise a new
    // confirmation dialog is built whose confirm action runs viewModel.logout(). When logged out,
    // the same button opens LoginRegFragment in the LOGIN flow.
    private fun onLogoutClicked(){
        if(Settings.logined()){
            if(logoutDialog?.isShowing == true) return
            AnalyticsManager.sendEvent(AnalyticsManager.Event.SettingsMainLogout)
            logoutDialog = LogoutDialog(requireActivity()) { viewModel.logout() }.getCustomDialog()
            logoutDialog?.show()
        } else Navigation.goForward(LoginRegFragment(), FlowTag.LOGIN)
    }

    // The dialog is always dismissed, but the session is cleared only if the call succeeded or the
    // network is connected. For example, success false while connected still logs out, and success
    // false while offline just closes the dialog. The == true check treats a null connection state
    // as offline.
    private fun logout(success: Boolean) {
        logoutDialog?.dismiss()
        if(success || NetworkBroadcast.isConnected() == true) {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountSettingsLogOutClicked)
            SharedActions.logout()
        }
    }

    // Opens the KYC start screen, and is reached from the KYC row in onClick.
    private fun goToKyc() {
        Navigation.goForward(KycStartFragment())
    }
}
