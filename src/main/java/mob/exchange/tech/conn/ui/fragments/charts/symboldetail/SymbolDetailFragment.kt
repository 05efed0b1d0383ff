/*
 * Root container of the symbol detail screen. It keeps one chart child in chart_fragment_container
 * and forwards network, visibility, feature-flag and back events to it. The instance is retained,
 * so each time the view is rebuilt it either creates a portrait child or asks the existing child,
 * through SymbolDetailFragmentProvider, for its counterpart, and installs that only when it fits
 * the device orientation.
 */
package mob.exchange.tech.conn.ui.fragments.charts.symboldetail

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.sockets.datasource.public_.PublicSubscriptionManager
import mob.exchange.tech.conn.domain.models.common.TAG
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.ScreenOrientation

class SymbolDetailFragment : BaseFragmentNavigation(), SymbolDetailOrientationChangedListener {

    /**
     * Orientation requested by children. It is put back into screenOrientation on every view
     * rebuild, and a portrait request leaves it at USER.
     */
    private var currentOrientation = ScreenOrientation.USER

    /**
     * The first child of childFragmentManager is taken as the chart screen. This is null while the
     * fragment is not added or before any child was committed.
     */
    private fun getCurrentFragment(): BaseFragmentNavigation? {
        return if (isAdded) {
            childFragmentManager.fragments.getOrNull(0) as? BaseFragmentNavigation
        } else {
            null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_symbol_detail_root, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setBottomNavigationVisibility(false)

        screenOrientation = currentOrientation
        // The first build creates a portrait chart with this fragment's arguments. Later builds
        // take the counterpart from the current child, which must implement
        // SymbolDetailFragmentProvider or the cast throws; the portrait child returns a horizontal
        // one.
        val newFragment: BaseFragmentNavigation =
            if (getCurrentFragment() == null) {
                SymbolDetailFragmentPortrait().also {
                    it.arguments = arguments
                }
            } else {
                (getCurrentFragment() as SymbolDetailFragmentProvider).getChartFragment()
            }

        // Only replace the chart when it matches the current device orientation
        val orientation = resources.configuration.orientation
        if (getCurrentFragment() == null ||
            newFragment is SymbolDetailFragmentPortrait && orientation == Configuration.ORIENTATION_PORTRAIT ||
            newFragment is SymbolDetailFragmentHorizontal && orientation == Configuration.ORIENTATION_LANDSCAPE
        ) {
            childFragmentManager.beginTransaction()
                .replace(R.id.chart_fragment_container, newFragment as Fragment)
                .commitAllowingStateLoss()
        }
    }

    override fun onFeatureFlagsIsUpdated() {
        getCurrentFragment()?.onFeatureFlagsIsUpdated()
    }

    override fun getOrientstion(): ScreenOrientation {
        return screenOrientation
    }

    /**
     * A PORTRAIT request is applied through changeOrientation and then replaced at once by USER,
     * so later view rebuilds restore USER and not PORTRAIT.
     */
    override fun setOrientation(orientation: ScreenOrientation) {
        currentOrientation = orientation
        screenOrientation = orientation
        changeOrientation()
        if (orientation == ScreenOrientation.PORTRAIT) {
            currentOrientation = ScreenOrientation.USER
            screenOrientation = ScreenOrientation.USER
            changeOrientation()
        }
    }

    override fun onNetworkChanged(connected: Boolean) {
        getCurrentFragment()?.onNetworkChanged(connected)
    }

    override fun onVisibilityChanged(visible: Boolean) {
        getCurrentFragment()?.onVisibilityChanged(visible)
        super.onVisibilityChanged(visible)

        // When the screen becomes visible it subscribes the order book and trades streams for the
        // symbol argument, using the literal "null" pair name when the argument is missing. Hiding
        // the screen unsubscribes nothing here.
        val pairName = arguments?.getString(TAG.SYMBOL.tag, "null") ?: "null"
        if (visible) {
            PublicSubscriptionManager.subscribeOrderbook(pairName)
            PublicSubscriptionManager.subscribeTrades(pairName)
        }
    }

    /**
     * With no chart child, back navigation is allowed.
     */
    override fun canGoBack(): Boolean {
        return getCurrentFragment()?.canGoBack() ?: true
    }
}
