/*
 * Lists margin pairs of one Type, read from the fragment arguments together with an optional
 * initial search text and a toTransfer flag. onViewCreated attaches the adapter, the back button
 * and the search field, which feeds the view model. It starts one subscription chosen by type,
 * then observes marginPairs and updateError to switch between the list, the progress bar and a
 * message. Tapping a pair either replaces this screen with the transfer screen or opens trades on
 * the exchange flow.
 */
package mob.exchange.tech.conn.ui.fragments.margin.select_margin

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView

import kotlinx.parcelize.Parcelize

import org.koin.androidx.viewmodel.ext.android.viewModel

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.margin.transfer.TransferMarginFragment
import mob.exchange.tech.conn.ui.fragments.trades.TradesFragment
import mob.exchange.tech.conn.ui.views.ToolbarView
import mob.exchange.tech.conn.ui.views.search.SearchEditText
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

class SelectMarginFragment : BaseFragmentNavigation(R.layout.fragment_select_margin) {

    /**
     * Parcelable so a value can be stored in the arguments bundle; each case is an object, so the
     * == checks in onViewCreated compare against singletons.
     */
    sealed class Type: Parcelable {
        @Parcelize
        object SpotMargin : Type()

        @Parcelize
        object FuturesMargin : Type()

        @Parcelize
        object All : Type()
    }

    companion object {
        private const val SEARCH_TEXT_KEY = "searchText"
        private const val TO_TRANSFER_KEY = "toTransfer"
        private const val TYPE = "type"
        /**
         * This overload sets only the type, so the lazy defaults apply: an empty search text and
         * toTransfer true.
         */
        fun newInstance(type: Type): SelectMarginFragment {
            return SelectMarginFragment().also {
                it.arguments = bundleOf(
                    TYPE to type
                )
            }
        }

        fun newInstance(searchText: String, toTransfer: Boolean, type: Type): SelectMarginFragment {
            return SelectMarginFragment().also {
                it.arguments = bundleOf(
                    SEARCH_TEXT_KEY to searchText,
                    TO_TRANSFER_KEY to toTransfer,
                    TYPE to type
                )
            }
        }
    }

    val viewModel: SelectMarginViewModel by viewModel()

    /**
     * The lambda reads toTransfer only when a row is tapped, so the lazy value is resolved from
     * arguments that are already set.
     */
    private val recyclerAdapter = SelectMarginAdapter { curPair ->
        if (toTransfer) {
            Navigation.replaceMyself(TransferMarginFragment.newInstance(curPair.symbol))
        } else {
            Navigation.replaceTop(
                TradesFragment.getInstance(curPair.symbol, false, true),
                FlowTag.EXCHANGE
            )
        }
    }

    private val type: Type by lazy {
        // If no type is in the arguments, the screen falls back to spot margin.
        arguments?.getParcelable<Type>(TYPE) ?: Type.SpotMargin
    }

    private val initSearchText: String by lazy {
        arguments?.getString(SEARCH_TEXT_KEY) ?: ""
    }

    private val toTransfer: Boolean by lazy {
        // A missing flag counts as true, both when the key is absent and when there are no
        // arguments at all.
        arguments?.getBoolean(TO_TRANSFER_KEY, true) ?: true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = recyclerAdapter

        requireView().findViewById<ToolbarView>(R.id.toolbar).setBtnBackClicked {
            Navigation.goBack()
        }

        requireView().findViewById<SearchEditText>(R.id.searchView).apply {
            setOnTextChangedListener {
                viewModel.onTextChanged(it)
            }
            setBackIconIsAvailable(false)
            setText(initSearchText)
        }

        // Exactly one subscription is started, chosen from the three Type cases.
        if (type == Type.SpotMargin)
            viewModel.subscribeToSpotMargin()
        else if (type == Type.FuturesMargin)
            viewModel.subscribeToFuturesMargin()
        else if (type == Type.All)
            viewModel.subscribeToAllMargin()

        // Each emission hides the progress bar and shows the list. An empty list also shows the
        // no-pairs message, but it is still passed to setItems so that old rows are cleared.
        viewModel.marginPairs.observe(viewLifecycleOwner) { pairs ->
            requireView().findViewById<RecyclerView>(R.id.recycler).visible()
            requireView().findViewById<ProgressBar>(R.id.progress).gone()
            if (pairs.isEmpty()) {
                requireView().findViewById<TextView>(R.id.noMarginPairs).text = getString(R.string.no_margin_pairs)
                requireView().findViewById<TextView>(R.id.noMarginPairs).visible()
            } else {
                requireView().findViewById<TextView>(R.id.noMarginPairs).gone()
            }
            recyclerAdapter.setItems(pairs)
        }

        viewModel.updateError.observe(viewLifecycleOwner) {
            // The list is replaced by the cannot-upload message only when the error's once flag is
            // true; other errors leave the screen unchanged.
            if (it.once) {
                requireView().findViewById<RecyclerView>(R.id.recycler).gone()
                requireView().findViewById<ProgressBar>(R.id.progress).gone()
                requireView().findViewById<TextView>(R.id.noMarginPairs).text = getString(R.string.cannot_upload)
                requireView().findViewById<TextView>(R.id.noMarginPairs).visible()
            }
        }

    }
}
