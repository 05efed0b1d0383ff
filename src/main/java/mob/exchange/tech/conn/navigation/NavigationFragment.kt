/*
 * Tracks whether this screen is the visible one. onResume reports it visible when
 * Navigation.checkFragmentIsCurrent accepts it or its parent NavigationFragment, and onPause
 * reports it hidden.
 */
package mob.exchange.tech.conn.navigation

import android.util.Log

import androidx.fragment.app.Fragment

import mob.exchange.tech.conn.navigation.listeners.VisibilityListener

open class NavigationFragment : Fragment, VisibilityListener {

    constructor() : super()

    constructor(containerId: Int) : super(containerId)

    /**
     * Written by onVisibilityChanged. The onResume and onPause guards read it, so the same state
     * is not reported twice in a row.
     */
    var fragmentIsVisible = false
        protected set

    protected var canGoBack = true

    open fun canGoBack() = canGoBack

    override fun onResume() {
        super.onResume()

        if (fragmentIsVisible.not()) {
            if (Navigation.checkFragmentIsCurrent(this)) {
                onVisibilityChanged(true)
            } else (parentFragment as? NavigationFragment)?.let {
                if (Navigation.checkFragmentIsCurrent(it)) {
                    onVisibilityChanged(true)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()

        if (fragmentIsVisible) {
            onVisibilityChanged(false)
        }
    }

    override fun onVisibilityChanged(visible: Boolean) {
        Log.d("VisibleFragment", "${this::class.java.simpleName} $visible")
        fragmentIsVisible = visible
    }
}
