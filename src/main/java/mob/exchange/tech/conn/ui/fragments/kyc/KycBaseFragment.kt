/*
 * Base for KYC screens that shows a code popup whenever the view model's refresh state is true and
 * hides it when false. Entered codes go to checkOtpCode. Closing the popup while a refresh is
 * still pending cancels it and replaces this screen with settings. Subclasses supply the view
 * model.
 */
package mob.exchange.tech.conn.ui.fragments.kyc

import android.os.Bundle
import android.view.View

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.auth.otp.manage.TwoFaPopUp
import mob.exchange.tech.conn.ui.fragments.home.view.settings.SettingsFragment

private const val KYC_OTP_POPUP = "kycOtpPopup"

abstract class KycBaseFragment(containerId: Int) : BaseFragmentNavigation(containerId) {

    protected val loadingDialog = LoadingDialog()
    /**
     * Built lazily because getString and childFragmentManager need an attached fragment.
     */
    protected val twoFaDialog by lazy {
        TwoFaPopUp.getInstance(
            childFragmentManager,
            KYC_OTP_POPUP,
            getString(R.string.session_is_expired),
            getString(R.string.session_refresh_description),
            getString(R.string.refresh)
        )
    }
    abstract val viewModel: KycBaseViewModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel.liveRefreshState.observe(viewLifecycleOwner, ::handleRefreshState)
        twoFaDialog.setOnAction { code -> viewModel.checkOtpCode(code) }
        twoFaDialog.setOnDismiss {
            // After a successful refresh the state is false, so closing the popup then does
            // nothing.
            viewModel.liveRefreshState.value?.let { state ->
                if (state.state) {
                    viewModel.cancelRefreshing()
                    Navigation.replaceMyself(SettingsFragment())
                }
            }
        }
    }

    open fun handleRefreshState(refreshState: KycUiState<Boolean>) {
        if (refreshState.state) {
            // False closes the loading dialog without running its onDismiss callback.
            loadingDialog.dismiss(false)
            twoFaDialog.show(childFragmentManager)
        } else {
            twoFaDialog.dismiss()
        }
        twoFaDialog.setError(refreshState.isError.once)
        twoFaDialog.setProgress(refreshState.inProgress)
    }
}
