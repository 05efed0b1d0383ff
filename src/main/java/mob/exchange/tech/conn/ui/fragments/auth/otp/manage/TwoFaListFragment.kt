/*
 * Shows the user's two-factor (OTP) entries in a list and handles creating and deleting them
 * through pop-up dialogs backed by ManageOtpViewModel. onViewCreated subscribes to three LiveData
 * states (list, create, delete), wires the toolbar, list and create button, attaches the dialog
 * callbacks, and then requests the list. Each dialog action calls the view model, and the view
 * model's state updates are drawn back into the dialogs. Error flags are cleared once shown, and
 * the create and delete states are set back to null on success or dismissal.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp.manage

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.lifecycle.observe
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.auth.otp.Otp
import mob.exchange.tech.conn.domain.models.auth.otp.OtpStatus
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.adapters.divider.ItemVerticalDivider
import mob.exchange.tech.conn.ui.dialogs.DialogWithOneButton
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.OtpCreateRootFragment
import mob.exchange.tech.conn.ui.fragments.auth.otp.manage.confirm.TwoFaConfirmDeleteFragment
import mob.exchange.tech.conn.ui.views.ProgressButtonView
import mob.exchange.tech.conn.ui.views.ToolbarView
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.AnalyticsManager.Event
import mob.exchange.tech.conn.utils.AnalyticsManager.TwoFaParams
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Fragment tags handed to the dialog factories together with childFragmentManager, one for each
 * dialog.
 */
private const val DELETE_OTP_POPUP = "deleteOtpPopup"
private const val CREATE_OTP_POPUP = "createOtpPopup"
private const val DENY_DELETE_SINGLE_OTP_POPUP = "denyDeleteSingleOtpPopup"

class TwoFaListFragment : BaseFragmentNavigation(R.layout.fragment_two_fa_list) {

    private val viewModel: ManageOtpViewModel by viewModel()

    /**
     * Each row's delete tap is passed to onOtpDeleteClicked.
     */
    private val otpAdapter = OtpAdapter(::onOtpDeleteClicked)

    /**
     * Lazy, so the dialog and its strings are built on first use from onViewCreated, when the
     * fragment is attached and childFragmentManager and resources are available.
     */
    private val denyDeleteSingleOtpDialog: DialogWithOneButton by lazy {
        DialogWithOneButton.getInstance(
            childFragmentManager, DENY_DELETE_SINGLE_OTP_POPUP,
            R.string.delete_single_otp_title, R.string.delete_single_otp_description, R.string.add_two_fa,
        )
    }
    private val deleteOtpDialog: TwoFaPopUp by lazy {
        TwoFaPopUp.getInstance(
            childFragmentManager, DELETE_OTP_POPUP,
            getString(R.string.disable_two_fa_title), getString(R.string.two_fa_dialog_description),
            getString(R.string.disable_to_fa_action),
        )
    }
    private val createOtpDialog: TwoFaPopUp by lazy {
        TwoFaPopUp.getInstance(
            childFragmentManager, CREATE_OTP_POPUP,
            getString(R.string.add_two_fa_question), getString(R.string.two_fa_dialog_description), getString(R.string.add_two_fa),
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Null states are skipped, so setting a state to null elsewhere in this class means there
        // is nothing to render.
        viewModel.otpList.observe(this) { state -> state?.let { handleOtpListUiState(it) } }
        viewModel.createTwoFaState.observe(this) { state -> state?.let { handleCreateUiState(it) } }
        viewModel.deleteTwoFaState.observe(this) { state -> state?.let { handleDeleteUiState(it) } }

        requireView().findViewById<ToolbarView>(R.id.toolbar_two_fa_list).btnBackClicked = {
            AnalyticsManager.sendEvent(Event.Settings2faBack)
            Navigation.goBack()
        }
        requireView().findViewById<RecyclerView>(R.id.rv_otp).run {
            adapter = otpAdapter
            addItemDecoration(ItemVerticalDivider(requireContext(), 1, R.color.border))
        }
        requireView().findViewById<ProgressButtonView>(R.id.btn_create_otp).onButtonClicked = {
            createOtpDialog.show(childFragmentManager)
        }

        // The action passes the code entered in the dialog to the view model. Dismissing clears
        // the delete state, so a dialog opened later does not show an old error or success.
        deleteOtpDialog.run {
            setOnAction { viewModel.deleteOtp(validationCode = it) }
            setOnDismiss { viewModel.deleteTwoFaState.value = null }
        }
        // The refusal dialog closes without its dismiss callback and hands over to the create
        // dialog, so the user can add a second OTP.
        denyDeleteSingleOtpDialog.setOnAction {
            denyDeleteSingleOtpDialog.dismissWithoutCallback()
            createOtpDialog.show(childFragmentManager)
        }
        createOtpDialog.run {
            setOnAction { viewModel.createOtp(code = it) }
            setOnDismiss { viewModel.createTwoFaState.value = null }
        }

        // Loading is requested after the observers are attached, so the first list state is
        // rendered.
        viewModel.loadOtpList()
    }

    /**
     * Any RESULT_OK reloads the list, whatever the requestCode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            viewModel.loadOtpList()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * A NOT_ACTIVE entry can always be deleted. An active one can be deleted only while at least
     * one other active entry remains.
     */
    fun onOtpDeleteClicked(otp: Otp) {
        AnalyticsManager.sendEvent(Event.Settings2faDelete)
        if (otp.status == OtpStatus.NOT_ACTIVE) {
            viewModel.setDeleteOtpId(otp.otpId)
            deleteOtpDialog.show(childFragmentManager)
            return
        }
        // The last active OTP can't be deleted; offer to add another one instead
        val activeOtpsCount = viewModel.otpList.value?.otpList?.count { it.status == OtpStatus.ACTIVE } ?: 0
        if (activeOtpsCount <= 1) {
            denyDeleteSingleOtpDialog.show(childFragmentManager)
        } else {
            // The id is stored before the dialog opens, so that deleteOtp knows which entry to
            // remove once the code is confirmed.
            viewModel.setDeleteOtpId(otp.otpId)
            deleteOtpDialog.show(childFragmentManager)
        }
    }

    /**
     * The spinner replaces the list and create button while loading. The adapter is updated in
     * every state, including while loading.
     */
    private fun handleOtpListUiState(state: TwoFaListState) {
        if (state.inProgress) {
            requireView().findViewById<ProgressBar>(R.id.progress).visible()
            requireView().findViewById<RecyclerView>(R.id.rv_otp).gone()
            requireView().findViewById<ProgressButtonView>(R.id.btn_create_otp).gone()
        } else {
            requireView().findViewById<ProgressBar>(R.id.progress).gone()
            requireView().findViewById<RecyclerView>(R.id.rv_otp).visible()
            requireView().findViewById<ProgressButtonView>(R.id.btn_create_otp).visible()
        }
        if (state.isError) {
            showToast(R.string.something_went_wrong, false)
            // The flag is cleared on the state object itself, so a state delivered again does not
            // show the toast a second time.
            state.isError = false
        }
        otpAdapter.setOtpList(state.otpList)
    }

    private fun handleCreateUiState(state: TwoFaCreateState) {
        // Updates that arrive while the create dialog is not attached are ignored.
        if (!createOtpDialog.isAdded) {
            return
        }
        createOtpDialog.setProgress(state.inProgress)
        createOtpDialog.setError(state.isError)
        // The error is cleared after it has been passed to the dialog, so it is shown once.
        state.isError = false
        // A non-null createdOtp means creation succeeded. The dialog closes, setup continues with
        // the new OTP, and the state is reset so that the result is not acted on twice.
        state.createdOtp?.let {
            AnalyticsManager.sendEvent(
                Event.SuccessEnter2FA,
                TwoFaParams.PART_OF_SETUP_NO.value,
                ""
            )
            createOtpDialog.dismiss()
            Navigation.goForward(OtpCreateRootFragment.getInstanceForCreate(it))
            viewModel.createTwoFaState.value = null
        }
    }

    private fun handleDeleteUiState(state: TwoFaDeleteState) {
        // Updates that arrive while the delete dialog is not attached are ignored.
        if (!deleteOtpDialog.isAdded) {
            return
        }
        deleteOtpDialog.setProgress(state.inProgress)
        deleteOtpDialog.setError(state.isError)
        state.isError = false
        // On success the dialog closes, the confirmation screen opens, and the state is reset so
        // that the navigation does not repeat.
        if (state.isSuccess) {
            AnalyticsManager.sendEvent(
                Event.SuccessEnter2FA,
                TwoFaParams.PART_OF_SETUP_NO.value,
                ""
            )
            deleteOtpDialog.dismiss()
            Navigation.goForward(TwoFaConfirmDeleteFragment())
            viewModel.deleteTwoFaState.value = null
        }
    }
}
