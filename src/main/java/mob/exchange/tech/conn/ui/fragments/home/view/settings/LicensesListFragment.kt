/*
 * Shows the keys of Licenses.licenses as a plain text list, and a tap opens a
 * LicenseDetailFragment that gets the tapped key under the "license" argument. The toolbar back
 * button pops navigation.
 */
package mob.exchange.tech.conn.ui.fragments.home.view.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.views.ToolbarView

class LicensesListFragment : BaseFragmentNavigation() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Bottom navigation stays visible on this screen, while SettingsFragment hides it.
        setBottomNavigationVisibility(true)
        return inflater.inflate(R.layout.fragment_licenses_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView()
            .findViewById<ToolbarView>(R.id.toolbarLicenses)
            .setBtnBackClicked { Navigation.goBack() }

        // The adapter and the click handler share this one snapshot, so a row's position indexes
        // the exact key that row displays.
        val list = Licenses.licenses.keys.toList()
        requireView()
            .findViewById<ListView>(R.id.licenses_list)
            .apply {
                adapter = ArrayAdapter(
                    requireActivity(),
                    android.R.layout.simple_list_item_1,
                    list
                )
            }

        requireView()
            .findViewById<ListView>(R.id.licenses_list)
            .setOnItemClickListener { _, _, position, _ ->
                val fragment = LicenseDetailFragment().apply { arguments = Bundle().apply { putString("license", list[position]) } }
                Navigation.goForward(fragment)
            }
    }
}
