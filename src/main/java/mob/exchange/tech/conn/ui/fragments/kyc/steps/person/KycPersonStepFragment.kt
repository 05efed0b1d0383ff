/*
 * Runs the personal-details step of KYC, which collects first name, last name, date of birth and
 * nationality. The typed values go to KycPersonViewModel through updateState when Next is pressed
 * and on pause. The observer on viewModel.state then writes the fields back, marks the errors from
 * saveResult and restyles Next. Nationality arrives through provideIsoCountry after the country
 * picker is opened through stepsRootFragment. The birth date comes either from typing, which
 * BirthDayTextChangeListener reshapes, or from the DatePickerDialog through onDateSet.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.steps.person

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import java.util.Calendar
import java.util.GregorianCalendar
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.kyc.IsoCountry
import mob.exchange.tech.conn.domain.models.kyc.KycPerson
import mob.exchange.tech.conn.domain.models.kyc.KycSavePersonResult
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.kyc.select_country.IsoCountryProvider
import mob.exchange.tech.conn.ui.fragments.kyc.steps.KycStep
import mob.exchange.tech.conn.ui.fragments.kyc.steps.KycStepFragment
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.hideKeyboard
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.inputlistener.EditTextChangedListener
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Implements IsoCountryProvider so the chosen country can be handed back to this step, and
 * OnDateSetListener so the fragment itself can be passed as the date picker's callback.
 */
class KycPersonStepFragment :
    KycStepFragment<KycPerson>(R.layout.fragment_kyc_person), IsoCountryProvider,
    DatePickerDialog.OnDateSetListener {

    /**
     * Obtained through Koin's viewModel delegate, so it is tied to this fragment's ViewModel
     * scope.
     */
    override val viewModel: KycPersonViewModel by viewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<AppCompatImageView>(R.id.btnCalendar).setOnClickListener {
            openDataDialog()
        }

        view.findViewById<TextView>(R.id.btnNationality).setOnClickListener {
            // The red error border is cleared as soon as the user goes to pick a country again.
            setIncorrectBackground(
                view.findViewById(R.id.btnNationality),
                false
            )
            stepsRootFragment?.openIsoCountry(
                PERSON_ISO_COUNTRY_REQUEST_CODE,
                false
            )
        }

        view.findViewById<AppCompatButton>(R.id.btnNext).text = nextButtonText
        view.findViewById<AppCompatButton>(R.id.btnBack).text = backButtonText

        // Back is made visible and wired only in edit mode; otherwise it keeps whatever visibility
        // the layout gives it.
        if (isEditMode) {
            view.findViewById<AppCompatButton>(R.id.btnBack).visible()
            view.findViewById<AppCompatButton>(R.id.btnBack).setOnClickListener {
                Navigation.goBack()
            }
        }

        view.findViewById<AppCompatButton>(R.id.btnNext).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCPersonalInfoNext)
            // Screen values are pushed first, so the fill check and the save work on what is
            // currently typed, together with the nationality already held in state.
            viewModel.updateState(
                view.findViewById<AppCompatEditText>(R.id.etFirstName).text.toString(),
                view.findViewById<AppCompatEditText>(R.id.etLastName).text.toString(),
                view.findViewById<AppCompatEditText>(R.id.etDateOfBirth).text.toString(),
            )
            if (viewModel.dataIsFilled()) {
                viewModel.save()
            } else {
                showToast(getString(R.string.please_fill_all_detail))
            }
        }

        // Dismissing the loading dialog also cancels a save that is still in progress.
        loadingDialog.setOnDismiss {
            viewModel.cancelSaving()
        }

        // Any edit clears the field's error border and recomputes the look of Next.
        view.findViewById<AppCompatEditText>(R.id.etFirstName).addTextChangedListener(
            EditTextChangedListener {
                setIncorrectBackground(
                    view.findViewById(R.id.etFirstName),
                    false
                )
                changeNextButtonAvailability()
            }
        )

        view.findViewById<AppCompatEditText>(R.id.etLastName).addTextChangedListener(
            EditTextChangedListener {
                setIncorrectBackground(
                    view.findViewById(R.id.etLastName),
                    false
                )
                changeNextButtonAvailability()
            }
        )

        // The listener reports a corrected string and a cursor position. The field is rewritten
        // with that string and the caret is restored, so the date is reshaped while it is typed.
        view.findViewById<AppCompatEditText>(R.id.etDateOfBirth).addTextChangedListener(
            BirthDayTextChangeListener { correctText, cursorPosition ->
                setIncorrectBackground(
                    view.findViewById(R.id.etDateOfBirth),
                    false
                )
                changeNextButtonAvailability()
                view.findViewById<AppCompatEditText>(R.id.etDateOfBirth).setText(correctText)
                view.findViewById<AppCompatEditText>(R.id.etDateOfBirth)
                    .setSelection(cursorPosition)
            }
        )

        // Every emission rewrites the fields first and then updates progress.
        viewModel.state.observe(viewLifecycleOwner) {
            handleState(it.state)
            handleProgressState(it)
        }
    }

    override fun provideIsoCountry(isoCountry: IsoCountry) {
        viewModel.setIsoCountry(isoCountry)
    }

    /**
     * Keeps typed but unsaved text in the view model, so it can come back through state when the
     * view is rebuilt.
     */
    override fun onPause() {
        super.onPause()
        viewModel.updateState(
            requireView().findViewById<AppCompatEditText>(R.id.etFirstName).text.toString(),
            requireView().findViewById<AppCompatEditText>(R.id.etLastName).text.toString(),
            requireView().findViewById<AppCompatEditText>(R.id.etDateOfBirth).text.toString(),
        )
    }

    /**
     * Leaving the step cancels any pending save before the base class decides.
     */
    override fun canGoBack(): Boolean {
        viewModel.cancelSaving()
        return super.canGoBack()
    }

    override fun goNext() {
        stepsRootFragment?.setCurrentStep(KycStep.ADDRESS)
    }

    override fun goBack() {}

    /**
     * DatePicker months are zero-based. Month and day are zero-padded to two digits and written as
     * MM/DD/YYYY. For example, year 1990, month 0 and day 5 give "01/05/1990". The month < 9 test
     * pads month indexes 0 to 8, which are displayed as 1 to 9.
     */
    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        var dayOfMonthString = dayOfMonth.toString()
        if (dayOfMonth < 10) dayOfMonthString = "0$dayOfMonth"
        var monthString = (month + 1).toString()
        if (month < 9) monthString = "0" + (month + 1).toString()
        val dateString = "$monthString/$dayOfMonthString/$year"
        requireView().findViewById<AppCompatEditText>(R.id.etDateOfBirth)
            .setText("$monthString/$dayOfMonthString/$year")
        // Puts the caret after the last character, which is position 10 for a full date.
        requireView().findViewById<AppCompatEditText>(R.id.etDateOfBirth)
            .setSelection(dateString.length)
    }

    /**
     * Field errors are applied after the setText calls. Each setText fires the text listeners,
     * which reset the borders to normal, so marking errors first would lose them.
     */
    override fun handleState(state: KycPerson) {
        requireView().findViewById<AppCompatEditText>(R.id.etLastName).setText(state.lastName)
        requireView().findViewById<AppCompatEditText>(R.id.etFirstName).setText(state.firstName)
        requireView().findViewById<AppCompatEditText>(R.id.etDateOfBirth).setText(state.birthDay)

        state.saveResult.doOnce {
            handleFieldErrors(it)
        }
        // Run after the fields are filled, because the check reads the field text.
        changeNextButtonAvailability()

        // Only a non-empty country name replaces the button text and switches it to the primary
        // text colour; otherwise the placeholder stays.
        state.nationality?.country.orEmpty().let {
            if (it.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.btnNationality)
                    .text = it
                requireView().findViewById<TextView>(R.id.btnNationality).setTextColor(
                    requireContext().color(R.color.textPrimary)
                )
            }
        }
    }

    /**
     * Each invalid field gets its own toast and a red border, so several errors show several
     * toasts. Results not listed here are ignored.
     */
    private fun handleFieldErrors(errorFields: ArrayList<KycSavePersonResult>) {
        if (errorFields.isNotEmpty()) {
            errorFields.forEach {
                when (it) {
                    KycSavePersonResult.FIRST_NAME_IS_INVALID -> {
                        showToast(getString(R.string.first_name_is_incorrect))
                        setIncorrectBackground(
                            requireView().findViewById<AppCompatEditText>(R.id.etFirstName),
                            true
                        )
                    }

                    KycSavePersonResult.LAST_NAME_IS_INVALID -> {
                        showToast(getString(R.string.last_name_is_incorrect))
                        setIncorrectBackground(
                            requireView().findViewById<AppCompatEditText>(R.id.etLastName),
                            true
                        )
                    }

                    KycSavePersonResult.BIRTHDAY_IS_INVALID -> {
                        showToast(getString(R.string.date_of_birth_is_incorrect))
                        setIncorrectBackground(
                            requireView().findViewById<AppCompatEditText>(R.id.etDateOfBirth),
                            true
                        )
                    }

                    KycSavePersonResult.NATIONALITY_IS_INVALID -> {
                        showToast(getString(R.string.nationality_is_incorrect))
                        setIncorrectBackground(
                            requireView().findViewById<TextView>(R.id.btnNationality),
                            true
                        )
                    }

                    else -> {}
                }
            }
        }
    }

    /**
     * Also used for the nationality TextView, not only for edit texts; true selects the red
     * background.
     */
    private fun setIncorrectBackground(editText: TextView, incorrect: Boolean) {
        editText.setBackgroundResource(if (incorrect) R.drawable.bg_background_light_r2_red else R.drawable.bg_background_light_r2_secondary_border)
    }

    /**
     * Only changes the button background, not whether it can be clicked. Text is read from the
     * views and nationality from view model state. A blank or whitespace-only value counts as
     * missing.
     */
    private fun changeNextButtonAvailability() {
        val state = viewModel.state.value?.state
        val nationality = state?.nationality?.country ?: ""
        val dataCorrect = requireView().findViewById<AppCompatEditText>(R.id.etFirstName).text
            .isNullOrBlank().not() && requireView().findViewById<AppCompatEditText>(R.id.etLastName).text
            .isNullOrBlank().not() && requireView().findViewById<AppCompatEditText>(R.id.etDateOfBirth).text
            .isNullOrBlank().not() && nationality.isNotBlank()
        requireView().findViewById<AppCompatButton>(R.id.btnNext).setBackgroundResource(
            if (dataCorrect) R.drawable.bg_primary_additional_r2 else R.drawable.bg_background_light_r2
        )
    }

    /**
     * The keyboard is hidden from all three fields before the picker opens. The picker starts on
     * the current date of a fresh GregorianCalendar.
     */
    private fun openDataDialog() {
        requireView().findViewById<AppCompatEditText>(R.id.etLastName).hideKeyboard()
        requireView().findViewById<AppCompatEditText>(R.id.etFirstName).hideKeyboard()
        requireView().findViewById<AppCompatEditText>(R.id.etDateOfBirth).hideKeyboard()

        val calendar = GregorianCalendar()
        val datePickerDialog = DatePickerDialog(
            requireContext(), this, calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
        )
        datePickerDialog.show()
    }

    companion object {
        /**
         * Passed to openIsoCountry to mark the country request as coming from this step.
         */
        const val PERSON_ISO_COUNTRY_REQUEST_CODE = 2
    }
}
