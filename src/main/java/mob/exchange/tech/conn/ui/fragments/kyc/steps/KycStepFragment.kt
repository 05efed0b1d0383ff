/*
 * Base for a single KYC step page that reads edit mode from its arguments and picks button labels
 * from it. Each progress state becomes a loading dialog, a one-time error toast, or, on success,
 * navigation back in edit mode or to the next step through goNext.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.steps

import android.os.Bundle
import android.view.View
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.kyc.KycBaseFragment
import mob.exchange.tech.conn.ui.fragments.kyc.KycUiState
import mob.exchange.tech.conn.utils.extensions.showToast

abstract class KycStepFragment<in T>(containerId: Int) : KycBaseFragment(containerId) {

    companion object {
        const val EDIT_MODE_KEY = "editModeKey"
    }

    protected var isEditMode = false
    private var editingIsSuccessful = false

    protected val stepsRootFragment
        get() = parentFragment as? KycStepsRootFragment

    /**
     * Back is blocked only while the loading dialog is added and editing hasn't succeeded; in that
     * case the press just dismisses the dialog.
     */
    override fun canGoBack(): Boolean =
            if (editingIsSuccessful || !loadingDialog.isAdded) true
            else {
                loadingDialog.dismiss()
                false
            }


    abstract fun goNext()
    abstract fun goBack()

    /**
     * The JVM name is changed because the property below already compiles to a getter with the
     * plain name, and the two would clash.
     */
    @JvmName("getBackButtonTextFn") fun getBackButtonText(): String = backButtonText
    val backButtonText: String
        get() = getString(if (isEditMode) R.string.cancel else R.string.kyc_back)

    @JvmName("getNextButtonTextFn") fun getNextButtonText(): String = nextButtonText
    val nextButtonText: String
        get() = getString(if (isEditMode) R.string.kyc_apply_changes else R.string.kyc_next)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isEditMode = arguments?.getBoolean(EDIT_MODE_KEY) ?: false
    }

    open fun handleProgressState(kycState: KycUiState<T>) {
        if (kycState.inProgress) {
            loadingDialog.show(childFragmentManager, null)
        } else {
            loadingDialog.dismiss(false)
            if (kycState.isError.once) {
                showToast(R.string.something_went_wrong)
            }

            if (kycState.success.once) {
                if (isEditMode) {
                    // Set before navigating so that canGoBack lets this back navigation pass even
                    // if the dialog is still added.
                    editingIsSuccessful = true
                    Navigation.goBack()
                } else goNext()
            }
        }
    }

    abstract fun handleState(state: T)

}
