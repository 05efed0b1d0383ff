/*
 * Hosts the OTP creation flow as a stack of child screens inside R.id.navigation_root. The
 * arguments set by one of the three factory methods pick the entry point in onViewCreated. Child
 * screens then move the flow forward through the public show methods, each of which pushes one
 * back-stack entry. finishFlow stores an OtpCreateState in the shared view model and navigates
 * back. canGoBack then does one of three things: it reports that state to the target fragment,
 * pops one child screen, or reports a cancelled result when only one screen is left.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp.create

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.auth.otp.OtpMeta
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.backup_code.OtpBackupCodeFragment
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.confirm_saving.OtpConfirmSavingFragment
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.decription.OtpDescriptionFragment
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.saving.OtpSavingFragment
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.verification.OtpVerificationFragment
import mob.exchange.tech.conn.utils.extensions.showToast
import org.koin.androidx.viewmodel.ext.android.getViewModel

class OtpCreateRootFragment: BaseFragmentNavigation(R.layout.fragment_root) {

    private val viewModel by lazy { getViewModel<OtpCreateViewModel>() }

    private val topFragment get() = childFragmentManager.findFragmentById(R.id.navigation_root)
            as? BaseFragmentNavigation

    companion object {
        const val ACCESS_TOKEN_KEY = "accessToken"
        private const val FIRST_CREATE_KEY = "firstCreateKey"
        private const val CREATE_OTP_KEY = "createOtpKey"
        private const val VERIFICATION_TOKEN_KEY = "verificationTokenKey"

        fun getInstanceForFirstCreate() = OtpCreateRootFragment().apply {
            Bundle().run {
                putBoolean(FIRST_CREATE_KEY, true)
                arguments = this
            }
        }

        fun getInstanceForCreate(createdOtp: OtpMeta) = OtpCreateRootFragment().apply {
            Bundle().run {
                putParcelable(CREATE_OTP_KEY, createdOtp)
                arguments = this
            }
        }

        fun getInstanceForConfirmCreate(token: String) = OtpCreateRootFragment().apply {
            Bundle().run {
                putString(VERIFICATION_TOKEN_KEY, token)
                arguments = this
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The cases are checked in this order, so a first-create flag wins over an OtpMeta and
        // both win over a token; a missing flag reads as false.
        val isFirstCreate = arguments?.getBoolean(FIRST_CREATE_KEY) ?: false
        val createOtpMeta = arguments?.getParcelable<OtpMeta>(CREATE_OTP_KEY)
        val verificationToken = arguments?.getString(VERIFICATION_TOKEN_KEY)

        when {
            isFirstCreate -> createFirstOtp()
            createOtpMeta != null -> createOtp(createOtpMeta)
            verificationToken != null -> {
                // The token is sent once; it is then removed from arguments so a recreated view
                // does not send it again.
                arguments?.remove(VERIFICATION_TOKEN_KEY)
                verifyCreation(verificationToken)
            }
        }
    }

    fun showBackupScreen() {
        showScreen(OtpBackupCodeFragment())
    }

    fun showSavingScreen() {
        showScreen(OtpSavingFragment())
    }

    fun showConfirmSavingScreen() {
        showScreen(OtpConfirmSavingFragment())
    }

    fun showVerificationScreen() {
        showScreen(OtpVerificationFragment())
    }

    fun finishFlow(success: Boolean) {
        viewModel.otpResult = OtpCreateState(success, viewModel.accessToken)
        Navigation.goBack()
    }

    override fun canGoBack(): Boolean {
        var shouldNavigateBack = true

        // The let block yields Unit, never null, so the elvis branch runs only when no result has
        // been stored yet.
        viewModel.otpResult?.let {
            if (it.success) {
                showToast(R.string.otp_create_success)
            }
            setTargetResult(it.success, it.accessToken)
        }
            ?: if (childFragmentManager.backStackEntryCount > 1) {
                shouldNavigateBack = false
                childFragmentManager.popBackStack()
            } else {
                setTargetResult(false)
            }


        return shouldNavigateBack
    }

    private fun createFirstOtp() {
        // Clearing the whole child stack first means the back-stack count that canGoBack relies on
        // starts from this single entry.
        childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        showScreen(OtpDescriptionFragment())
    }

    private fun createOtp(otpMeta: OtpMeta) {
        childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // The OtpMeta goes into the view model's cache before the backup screen is shown.
        viewModel.createOtp(otpMeta)
        showBackupScreen()
    }

    fun verifyCreation(emailToken: String) {
        val current = topFragment
        // A verification screen already on top just receives the token and keeps its state; any
        // other top screen is cleared and replaced by a new verification screen built with the
        // token.
        if (current !is OtpVerificationFragment) {
            childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            showScreen(OtpVerificationFragment.getInstance(emailToken))
        } else {
            current.verifyEmailToken(emailToken)
        }
    }

    private fun showScreen(fragment: BaseFragmentNavigation) {
        childFragmentManager.beginTransaction().run {
            // The simple class name serves as both the fragment tag and the back-stack entry name.
            val name = fragment::class.java.simpleName
            replace(R.id.navigation_root, fragment, name)
            addToBackStack(name)
            commit()
        }
    }

    private fun setTargetResult(success: Boolean, accessToken: String = "") {
        val resultCode = if (success) Activity.RESULT_OK else Activity.RESULT_CANCELED
        val intent = Intent().putExtra(ACCESS_TOKEN_KEY, accessToken)
        // Nothing is reported when no target fragment was set; the access token travels under
        // ACCESS_TOKEN_KEY and is empty when not given.
        targetFragment?.onActivityResult(targetRequestCode, resultCode, intent)
    }
}
