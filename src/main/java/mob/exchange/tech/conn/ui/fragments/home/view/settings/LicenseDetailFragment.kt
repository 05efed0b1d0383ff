package mob.exchange.tech.conn.ui.fragments.home.view.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.views.ToolbarView

class LicenseDetailFragment : BaseFragmentNavigation() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setBottomNavigationVisibility(true)
        return inflater.inflate(R.layout.fragment_license_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<ToolbarView>(R.id.licensesToolbar)
            .setBtnBackClicked { Navigation.goBack() }
        val licenses = Licenses.getLicenses()
        // This key also names the license in the map; a missing argument gives null and no match.
        val licenseName = arguments?.getString("license")
        val license = licenses[licenseName]
        view.findViewById<ToolbarView>(R.id.licensesToolbar)
            .setTitle(license?.name ?: "")
        // An unknown or missing license leaves an empty title and no body text.
        license ?: return
        view.findViewById<TextView>(R.id.text_license).text = provideLicenseText(license)
    }

    /**
     * Resources are found by name at runtime, so for a license whose type is X, the string
     * "license_X" must exist; getIdentifier returns 0 for a missing name and getString(0) throws
     * Resources.NotFoundException.
     */
    private fun provideLicenseText(license: Licenses.License): String {
        val licText = StringBuilder("")

        if (license.hasCopyright) {
            licText.append(getString(resources.getIdentifier("copyright", "string", activity!!.packageName), license.copyrightYears, license.copyrightOwner))
        }

        val licTField = "license_${license.licenseType.type}"
        licText.append(getString(resources.getIdentifier(licTField, "string", activity!!.packageName)))
        return licText.toString()
    }
}
