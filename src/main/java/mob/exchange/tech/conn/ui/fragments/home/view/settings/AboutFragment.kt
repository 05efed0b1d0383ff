/*
 * Shows the About screen with the bottom navigation visible. A licenses button logs an analytics
 * event and opens the licenses list, and the toolbar's back button hands back to the activity's
 * back handling.
 */
package mob.exchange.tech.conn.ui.fragments.home.view.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.views.ToolbarView
import mob.exchange.tech.conn.utils.AnalyticsManager

class AboutFragment : BaseFragmentNavigation() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setBottomNavigationVisibility(true)
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The safe call means a layout without the licenses button just skips the listener.
        view.findViewById<Button>(R.id.btn_to_licenses)?.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountSettingsOpenLicensesClicked)
            Navigation.goForward(LicensesListFragment())
        }

        view.findViewById<ToolbarView>(R.id.toolbarAbout)
            .setBtnBackClicked {
                // Goes through the activity's back handling instead of Navigation.goBack, which
                // LicenseDetailFragment uses.
                activity?.onBackPressed()
            }
    }

}
