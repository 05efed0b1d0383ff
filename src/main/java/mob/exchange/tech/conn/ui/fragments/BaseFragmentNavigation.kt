/*
 * Base fragment for navigation screens. When a screen becomes visible and is the current
 * navigation screen, it sets the host activity's screen orientation and shows or hides the
 * activity's bottom navigation. Subclasses set screenOrientation and call
 * setBottomNavigationVisibility before that moment, because onVisibilityChanged reads both values
 * only then. A later change takes effect on the next visibility change. Network and feature-flag
 * callbacks are empty defaults.
 */
package mob.exchange.tech.conn.ui.fragments

import android.content.pm.ActivityInfo
import androidx.fragment.app.FragmentActivity
import mob.exchange.tech.conn.data.network.sockets.datasource.NetworkListener
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.NavigationFragment
import mob.exchange.tech.conn.ui.BottomNavigationController
import mob.exchange.tech.conn.utils.abtest.featureflags.FeatureFlagsListener

open class BaseFragmentNavigation : NavigationFragment, NetworkListener, FeatureFlagsListener {
    /**
     * Defaults to portrait, and changeOrientation maps it to an ActivityInfo constant.
     */
    protected var screenOrientation: ScreenOrientation = ScreenOrientation.PORTRAIT

    /**
     * Read only when the fragment turns visible and current. The setter is private, so changes go
     * through setBottomNavigationVisibility.
     */
    var bottomNavigationIsVisible = false
        private set

    constructor(container: Int) : super(container)
    constructor() : super()

    // Для текущего фрагмента применяет ориентацию экрана и видимость нижней навигации
    override fun onVisibilityChanged(visibility: Boolean) {
        super.onVisibilityChanged(visibility)
        if (visibility) {
            // A visible fragment that is not the current screen changes neither orientation nor
            // bottom navigation.
            if (Navigation.checkFragmentIsCurrent(this)) {
                changeOrientation()
                (activity as? BottomNavigationController)?.run {
                    if (bottomNavigationIsVisible) {
                        showBottomNavigation()
                    } else {
                        hideBottomNavigation()
                    }
                }
            }
        }
    }

    protected open fun changeOrientation() {
        // Does nothing when the fragment is detached, because activity is null then.
        when (screenOrientation) {
            ScreenOrientation.USER -> activity?.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_FULL_USER
            ScreenOrientation.PORTRAIT -> activity?.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            ScreenOrientation.HORIZONTAL -> activity?.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

    }

    /**
     * Empty defaults that subclasses may override.
     */
    override fun onFeatureFlagsIsUpdated() {}

    override fun onNetworkChanged(isConnected: Boolean) {}

    fun setBottomNavigationVisibility(visibility: Boolean) {
        this.bottomNavigationIsVisible = visibility
    }
}
