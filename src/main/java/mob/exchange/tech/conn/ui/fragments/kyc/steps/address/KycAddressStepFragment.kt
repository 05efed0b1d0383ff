/*
 * Runs the address step of the KYC flow, keeping the four address fields and the chosen country in
 * sync with KycAddressViewModel. Each text change clears that field's red border and recomputes
 * whether Next is highlighted. Next and onPause push the current text into the view model with
 * updateState, so Next can check and save up-to-date values. The country is chosen through
 * stepsRootFragment and comes back through provideIsoCountry. Each emitted state is written back
 * into the views, and any field errors from the save result are marked in red.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.steps.address

import android.os.Bundle
import android.view.View
import android.widget.TextView
import kotlinx.android.synthetic.main.fragment_kyc_address.*
import kotlinx.android.synthetic.main.fragment_kyc_address.view.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.kyc.IsoCountry
import mob.exchange.tech.conn.domain.models.kyc.KycAddress
import mob.exchange.tech.conn.domain.models.kyc.KycSaveAddressResult
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.kyc.select_country.IsoCountryProvider
import mob.exchange.tech.conn.ui.fragments.kyc.steps.KycStep
import mob.exchange.tech.conn.ui.fragments.kyc.steps.KycStepFragment
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.inputlistener.EditTextChangedListener
import org.koin.androidx.viewmodel.ext.android.viewModel

class KycAddressStepFragment : KycStepFragment<KycAddress>(R.layout.fragment_kyc_address), IsoCountryProvider {

	override val viewModel: KycAddressViewModel by viewModel()

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		view.btnCountry.setOnClickListener {
			view.btnCountry.setIncorrectBackground(false)
			// Opening the picker clears the country error, because a new choice replaces the
			// rejected one.
			stepsRootFragment?.openIsoCountry(ADDRESS_ISO_COUNTRY_REQUEST_CODE, false)
		}
		view.etAddressFirst.addTextChangedListener(EditTextChangedListener {
			view.etAddressFirst.setIncorrectBackground(false)
			changeNextButtonAvailability()
		})
		view.etAddressSecond.addTextChangedListener(EditTextChangedListener {
			view.etAddressSecond.setIncorrectBackground(false)
			changeNextButtonAvailability()
		})
		view.etCity.addTextChangedListener(EditTextChangedListener {
			view.etCity.setIncorrectBackground(false)
			changeNextButtonAvailability()
		})
		view.etPostcode.addTextChangedListener(EditTextChangedListener {
			view.etPostcode.setIncorrectBackground(false)
			changeNextButtonAvailability()
		})

		view.btnBack.text = backButtonText
		view.btnBack.setOnClickListener {
			AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCAddressBack)
			goBack()
		}
		view.btnNext.text = nextButtonText
		view.btnNext.setOnClickListener {
			AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCAddressNext)
			// The text is pushed first so that dataIsFilled and save see what is on screen now,
			// not the last state pushed.
			updateState()
			if (viewModel.dataIsFilled()) {
				viewModel.save()
			} else {
				showToast(getString(R.string.please_fill_all_detail))
			}
		}

		// Closing the loading dialog stops the save in progress, so a result does not arrive after
		// the user has given up.
		loadingDialog.setOnDismiss {
			viewModel.cancelSaving()
		}

		viewModel.state.observe(viewLifecycleOwner) { state ->
			handleState(state.state)
			handleProgressState(state)
		}
	}

	override fun onPause() {
		super.onPause()
		// Pushing the text here keeps the user's edits in the view model when the fragment leaves
		// the screen.
		updateState()
	}

	override fun canGoBack(): Boolean {
		// Cancels any save in progress before the base class decides about back navigation.
		viewModel.cancelSaving()
		return super.canGoBack()
	}

	override fun goBack() {
		viewModel.cancelSaving()
		Navigation.goBack()
	}

	override fun goNext() {
		stepsRootFragment?.setCurrentStep(KycStep.IDENTITY)
	}

	override fun provideIsoCountry(isoCountry: IsoCountry) {
		viewModel.provideIsoCountry(isoCountry)
	}

	override fun handleState(state: KycAddress) {
		etAddressFirst.setText(state.addressFirst)
		etAddressSecond.setText(state.addressSecond)
		etCity.setText(state.city)
		etPostcode.setText(state.postcode)
		changeNextButtonAvailability()
		// The setText calls above fire the text listeners, which clear red borders. Errors are
		// therefore applied after them, and doOnce keeps them from being shown again on a later
		// state emission.
		state.saveResult.doOnce {
			handleFieldErrors(it)
		}

		// The button's placeholder text and colour stay as they are until a country name is
		// present.
		state.country?.country.orEmpty().run {
			if (isNotEmpty()) {
				btnCountry.text = this
				btnCountry.setTextColor(requireContext().color(R.color.textPrimary))
			}
		}
	}

	private fun handleFieldErrors(errorFields: ArrayList<KycSaveAddressResult>) {
		if (errorFields.isNotEmpty()) {
			// One toast is shown for each rejected field, so several errors produce several toasts
			// in a row.
			for (field in errorFields) {
				when (field) {
					KycSaveAddressResult.ADDRESS_1_IS_INCORRECT -> {
						etAddressFirst.setIncorrectBackground(true)
						showToast(getString(R.string.address_1_is_incorrect))
					}

					KycSaveAddressResult.ADDRESS_2_IS_INCORRECT -> {
						etAddressSecond.setIncorrectBackground(true)
						showToast(getString(R.string.address_2_is_incorrect))
					}

					KycSaveAddressResult.CITY_IS_INCORRECT -> {
						etCity.setIncorrectBackground(true)
						showToast(getString(R.string.city_is_incorrect))
					}

					KycSaveAddressResult.ZIP_IS_INCORRECT -> {
						etPostcode.setIncorrectBackground(true)
						showToast(getString(R.string.zip_is_incorrect))
					}

					KycSaveAddressResult.COUNTRY_IS_INCORRECT -> {
						btnCountry.setIncorrectBackground(true)
						showToast(getString(R.string.country_is_incorrect))
					}

					else -> {}
				}
			}
		}
	}

	/**
	 * Declared on a nullable receiver, so a null view is skipped. The same method sets the red
	 * border and restores the normal border.
	 */
	private fun TextView?.setIncorrectBackground(incorrect: Boolean) {
		val backgroundRes = if (incorrect) {
			R.drawable.bg_background_light_r2_red
		} else {
			R.drawable.bg_background_light_r2_secondary_border
		}
		this?.setBackgroundResource(backgroundRes)
	}

	// Highlights the next button once all required fields and the country are filled in
	private fun changeNextButtonAvailability() {
		// The country is read from the view model state because the button shows no editable
		// value.
		val country = viewModel.state.value?.state?.country?.country.orEmpty()

		// Address line two is optional. With it blank and every other field filled, Next is still
		// highlighted. This only changes the background; the Next click itself is checked by
		// dataIsFilled.
		val available = etAddressFirst.text?.isNotBlank() == true && etCity.text?.isNotBlank() == true && etPostcode.text?.isNotBlank() == true && country.isNotBlank()

		val backgroundRes = if (available) {
			R.drawable.bg_primary_additional_r2
		} else {
			R.drawable.bg_background_light_r2
		}
		btnNext.setBackgroundResource(backgroundRes)
	}

	private fun updateState() {
		viewModel.updateState(
			etAddressFirst.text.toString(),
			etAddressSecond.text.toString(),
			etCity.text.toString(),
			etPostcode.text.toString(),
		)
	}

	companion object {
		/**
		 * Passed to openIsoCountry to tag this step's country-picker request.
		 */
		const val ADDRESS_ISO_COUNTRY_REQUEST_CODE = 3
	}
}
