/*
 * Keeps a stack of NavigationFragment screens in the child fragment manager, with each screen
 * placed into container and recorded under its simple class name. replaceTop, replaceWith and
 * initFirstFragment pop entries and then push through goForward, while goBackTo and replaceWith
 * find entries by that name. While the root is not added, the manager getter is null and the stack
 * operations touch no fragments. Hiding the root is passed down to the top screen.
 */
package mob.exchange.tech.conn.navigation

import android.annotation.SuppressLint

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.commit

import mob.exchange.tech.conn.navigation.animation.Animation
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.navigation.flow.setFlowTag
import mob.exchange.tech.conn.navigation.listeners.VisibilityListener

abstract class NavigationRootFragment : Fragment(), VisibilityListener {

    /**
     * Null whenever isAdded is false, so childFragmentManager is only reached while attached.
     */
    private val attachedFragmentManager: FragmentManager?
        get() = if (isAdded) childFragmentManager else null

    abstract val container: Int

    abstract fun getFirstFragment(): NavigationFragment?

    abstract fun getFlowTag(): FlowTag

    open fun canRemoveFirstScreenOnGoBack() = false

    val currentFragment: NavigationFragment?
        get() = attachedFragmentManager?.fragments?.getOrNull(0) as? NavigationFragment

    val canGoBack: Boolean
        get() = currentFragment?.canGoBack() ?: true

    fun getFragmentsCount(): Int? =
        attachedFragmentManager?.backStackEntryCount

    fun initFirstFragment() {
        getFirstFragment()?.let { goForward(it) }
    }

    @SuppressLint("CommitTransaction")
    fun goForward(fragment: NavigationFragment, animation: Animation? = null) {
        navigationLog("GoForward").d(
            "root: %s, fragment: %s",
            this::class.java.simpleName,
            fragment::class.java.simpleName
        )

        fragment.setFlowTag(getFlowTag())

        attachedFragmentManager?.commit {
            animation?.transition?.let { setTransition(it) }

            // Two ids set the enter and exit animations; four also set the pop animations. Any
            // other count is ignored.
            animation?.custom?.let { anim ->
                if (anim.size == 2) setCustomAnimations(anim[0], anim[1])
                if (anim.size == 4) setCustomAnimations(anim[0], anim[1], anim[2], anim[3])
            }

            animation?.shared?.let { shared ->
                setReorderingAllowed(shared.reorder)
                // names must have at least as many entries as views, and they are paired by index.
                shared.views.forEachIndexed { index, view ->
                    addSharedElement(view, shared.names[index])
                }
            }

            replace(container, fragment)
            // This entry name is what goBackTo and replaceWith match on, so screens of the same
            // class share one name.
            addToBackStack(fragment::class.java.simpleName)
        }
    }

    fun replaceTop(fragment: NavigationFragment) {
        navigationLog("ReplaceTop").d(
            "root: %s, fragment: %s",
            this::class.java.simpleName,
            fragment::class.java.simpleName
        )

        attachedFragmentManager?.popBackStack()
        goForward(fragment)
    }

    fun replaceWith(fragment: NavigationFragment, targetClass: Class<*>) {
        navigationLog("ReplaceWith").d(
            "root: %s, fragment: %s, targetClass: %s",
            this::class.java.simpleName,
            fragment::class.java.simpleName,
            targetClass.simpleName
        )

        val targetClassSimpleName = targetClass.simpleName
        // Removes the matching entry and everything above it before the new screen is pushed. If
        // no entry has that name, nothing is popped.
        attachedFragmentManager?.popBackStack(
            targetClassSimpleName,
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )
        goForward(fragment)
    }

    fun goBack() {
        attachedFragmentManager?.popBackStack()
    }

    fun goBackTo(targetClass: Class<*>): Boolean {
        val simpleName = targetClass.simpleName

        // Scans from the bottom entry up and only checks that the name is present. For example,
        // with stack [A, B, C], goBackTo(B) pops C, leaves B on top and returns true.
        repeat(attachedFragmentManager?.backStackEntryCount ?: 0) { index ->
            if (attachedFragmentManager?.getBackStackEntryAt(index)?.name == simpleName) {
                // Pops entries above the target, keeping the target itself on top
                attachedFragmentManager?.popBackStack(simpleName, 0)
                return true
            }
        }

        return false
    }

    fun clear() {
        // Queues one pop per entry counted now, which empties the stack, including the first
        // screen.
        repeat(attachedFragmentManager?.backStackEntryCount ?: 0) {
            attachedFragmentManager?.popBackStack()
        }
    }

    @SuppressLint("CommitTransaction")
    fun reattachTopFragments() {
        // Detaching and reattaching in one transaction rebuilds the top screen's view while
        // keeping it on the stack.
        attachedFragmentManager?.beginTransaction()?.let { transaction ->
            currentFragment?.let { fragment ->
                transaction.detach(fragment)
                transaction.attach(fragment)
                transaction.commit()
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        currentFragment?.onHiddenChanged(hidden)
        onVisibilityChanged(!hidden)
    }

    override fun onVisibilityChanged(visible: Boolean) {
        // Skips the call when the top screen already has that state. With no screen, the check
        // passes but the null receiver skips the call.
        if (currentFragment?.fragmentIsVisible != visible) {
            currentFragment?.onVisibilityChanged(visible)
        }
    }
}
