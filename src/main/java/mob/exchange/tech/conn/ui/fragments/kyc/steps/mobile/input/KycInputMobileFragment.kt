/*
 * Collects a phone code and number for the KYC mobile step and drives the UI from a view model's
 * saveState. Clicking Next sends the current field text to the view model and calls save. Each
 * saveState emission rewrites both fields and shows or dismisses the loading dialog. When not in
 * progress, it shows one-shot error toasts, marks the number valid or invalid and updates Next. On
 * success it asks the parent KycMobileStepFragment to open verification. Country selection is
 * delegated to the parent, and the chosen country comes back through provideIsoCountry into the
 * view model, whose countryState sets the country button label.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.steps.mobile.input

import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer

import kotlinx.android.synthetic.main.fragment_kyc_mobile_input.*

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.kyc.IsoCountry
import mob.exchange.tech.conn.ui.fragments.kyc.KycBaseFragment
import mob.exchange.tech.conn.ui.fragments.kyc.select_country.IsoCountryProvider
import mob.exchange.tech.conn.ui.fragments.kyc.steps.mobile.KycMobileStepFragment
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.showToast

import org.koin.androidx.viewmodel.ext.android.viewModel

class KycInputMobileFragment : KycBaseFragment(R.layout.fragment_kyc_mobile_input), IsoCountryProvider {

    override val viewModel by viewModel<KycInputMobileViewModel>()

    private fun getMobileRootFragment(): KycMobileStepFragment? = parentFragment as? KycMobileStepFragment

    override fun provideIsoCountry(isoCountry: IsoCountry) {
        viewModel.setIsoCountry(isoCountry)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        btnNext.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCPhoneMainNext)
            viewModel.run {
                updatePhoneState(
                    phoneCode = etPhoneCode.text.toString(),
                    phoneNumber = etPhone.text.toString()
                )
                save()
            }
        }

        btnCountry.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCPhoneMainCountryList)
            getMobileRootFragment()?.openIsoCountryFragment()
        }

        viewModel.saveState.observe(viewLifecycleOwner, Observer { handleSaveState(it) })

        viewModel.countryState.observe(viewLifecycleOwner, Observer {
            // An empty country string falls back to the "choose country" label.
            btnCountry.text = it.ifEmpty { getString(R.string.choose_country) }
        })
    }

    override fun onResume() {
        super.onResume()
        // LiveData delivers to the observer once the view lifecycle is started, before resume, so
        // that first restore through setText does not run these watchers. They are removed again
        // in onPause to keep adds and removes paired.
        etPhoneCode.addTextChangedListener(phoneCodeListener)
        etPhone.addTextChangedListener(phoneListener)
    }

    override fun onPause() {
        super.onPause()
        etPhoneCode.removeTextChangedListener(phoneCodeListener)
        etPhone.removeTextChangedListener(phoneListener)
    }

    override fun canGoBack(): Boolean {
        // Saving is cancelled on every back press. While the loading dialog is showing, back only
        // dismisses it and the screen stays.
        viewModel.cancelSaving()
        if (loadingDialog.isAdded) {
            loadingDialog.dismiss()
            return false
        }
        return true
    }

    private fun handleSaveState(state: SaveMobileState) {
        etPhoneCode.setText(state.phoneCode)
        // Moving the selection to the text length keeps the cursor at the end after the text is
        // replaced.
        etPhoneCode.setSelection(state.phoneCode.length)
        etPhone.setText(state.phoneNumber)
        etPhone.setSelection(state.phoneNumber.length)
        if (state.inProgress) {
            loadingDialog.showNow(childFragmentManager, null)
        } else {
            loadingDialog.dismiss()
            // This flag is also read once, so a state redelivered to a new observer does not
            // repeat the toast.
            if (state.isError.once) {
                showToast(R.string.something_went_wrong)
            }
            // Read once: the flag is consumed on access
            val phoneIsInvalid = state.phoneIsInvalid.once
            if (phoneIsInvalid) {
                showToast(getString(R.string.incorrect_phone_number))
            }
            // An invalid number turns the separator red and disables Next. Any other outcome
            // resets both.
            setMobileBackground(!phoneIsInvalid)
            changeNextButtonAvailability(!phoneIsInvalid)
            if (state.success) {
                // The verify screen receives the field text that was just restored from this
                // state.
                getMobileRootFragment()?.openVerifyMobileFragment(
                    mobileCode = etPhoneCode.text.toString(),
                    mobilePhone = etPhone.text.toString()
                )
            }
        }
    }

    /**
     * Code edits are pushed to the view model on each change. onIncorrectCode replaces the field
     * with the corrected code and moves the cursor to the end. Any edit clears the invalid
     * highlight and re-checks Next.
     */
    private val phoneCodeListener = PhoneCodeTextChangeListener(
        onTextChanged = {
            viewModel.changeMobileCode(it)
            setMobileBackground(true)
            changeNextButtonAvailability(true)
        },
        onIncorrectCode = { correctCode ->
            etPhoneCode.setText(correctCode)
            etPhoneCode.setSelection(etPhoneCode.length())
        }
    )

    /**
     * Unlike the code, number edits are not sent to the view model. The number reaches it only
     * through updatePhoneState when Next is clicked.
     */
    private val phoneListener = PhoneNumberTextChangeListener(
        onTextChanged = {
            setMobileBackground(true)
            changeNextButtonAvailability(true)
        },
        onIncorrectNumber =
        { correctNumber ->
            etPhone.setText(correctNumber)
            etPhone.setSelection(correctNumber.length)
        }
    )

    private fun setMobileBackground(mobileIsCorrect: Boolean) {
        if (mobileIsCorrect) {
            containerMobile.isSelected = false
            separatorMobile.setBackgroundColor(requireContext().color(R.color.secondary))
        } else {
            containerMobile.isSelected = true
            separatorMobile.setBackgroundColor(requireContext().color(R.color.red))
        }
    }

    private fun changeNextButtonAvailability(mobileIsCorrect: Boolean) {
        // Next is enabled only when the number is not flagged and both fields are non-empty. For
        // example, code "+1" with an empty number gives the light background and makes the button
        // unclickable.
        val isAvailable = mobileIsCorrect && etPhoneCode.text?.isNotEmpty() == true && etPhone.text?.isNotEmpty() == true
        val backgroundRes = if (isAvailable) R.drawable.bg_primary_additional_r2 else R.drawable.bg_background_light_r2
        btnNext.setBackgroundResource(backgroundRes)
        btnNext.isClickable = isAvailable
    }
}
