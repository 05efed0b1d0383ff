package mob.exchange.tech.conn.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.NavigationRootFragment

/**
 * Root fragment of one bottom-tab flow: an empty container (R.layout.fragment_root) holding the
 * flow's own back stack. Subclasses name the first screen and the flow tag.
 */
abstract class BaseRootFragmentNavigation : NavigationRootFragment() {

    /**
     * The flow's child screens go into this view id, which fragment_root provides.
     */
    override val container: Int = R.id.navigation_root

    /**
     * attachToRoot is false because the fragment manager adds the view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_root, container, false)
}
