/*
 * Shows a searchable country list and returns the tapped IsoCountry to the fragment that opened
 * it. onViewCreated builds the adapter with a number-visibility flag, routes search text into the
 * adapter filter and observes the view model's list. It then asks the view model to load the
 * countries. Tapping a row sends the country to the target fragment through onActivityResult under
 * EXTRA_KEY, then closes the screen.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.select_country

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import org.koin.androidx.viewmodel.ext.android.getViewModel

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.kyc.IsoCountry
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.inputlistener.EditTextChangedListener

class KycSelectorCountryFragment : BaseFragmentNavigation(R.layout.fragment_kyc_countries) {

    private lateinit var countryAdapter: SelectKycCountryAdapter
    /**
     * The view model is resolved through Koin on first access, which happens in onViewCreated.
     */
    private val viewModel: SelectCountryKycViewModel by lazy {
        getViewModel()
    }

    companion object {
        const val EXTRA_KEY = "isoCountryKey"
        private const val NUMBER_IS_VISIBLE_KEY = "numberIsVisible"

        fun getInstance(showNumber: Boolean): KycSelectorCountryFragment {
            val fragment = KycSelectorCountryFragment()
            fragment.arguments = Bundle().apply {
                putBoolean(NUMBER_IS_VISIBLE_KEY, showNumber)
            }
            return fragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without arguments, or without the flag in them, the number column stays hidden.
        val numberIsVisible = arguments?.getBoolean(NUMBER_IS_VISIBLE_KEY, false) ?: false
        countryAdapter = SelectKycCountryAdapter(numberIsVisible) { iso -> returnSelectedIso(iso) }
        requireView().findViewById<RecyclerView>(R.id.rvCounties).adapter = countryAdapter
        requireView().findViewById<AppCompatEditText>(R.id.etSearch)
            .addTextChangedListener(EditTextChangedListener { countryAdapter.setFilter(it) })
        requireView().findViewById<AppCompatImageView>(R.id.btnBack).setOnClickListener {
            Navigation.goBack()
        }
        // The list stays hidden behind the progress bar until the first list arrives. LiveData
        // delivers it only while the view lifecycle is active.
        viewModel.isoList.observe(viewLifecycleOwner) { countryList ->
            countryAdapter.setCountries(countryList)
            requireView().findViewById<RecyclerView>(R.id.rvCounties).visible()
            requireView().findViewById<ProgressBar>(R.id.progress).gone()
        }
        viewModel.loadCountries()
    }

    /**
     * The request code is whatever was set with the target fragment. If no target is set, no
     * result is delivered, but the screen still closes.
     */
    internal fun returnSelectedIso(isoCountry: IsoCountry) {
        targetFragment?.onActivityResult(
            targetRequestCode,
            Activity.RESULT_OK,
            Intent().apply {
                putExtra(EXTRA_KEY, isoCountry)
            }
        )
        Navigation.goBack()
    }
}
