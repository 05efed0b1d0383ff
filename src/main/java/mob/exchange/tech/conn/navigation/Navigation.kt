/*
 * Navigation keeps one NavigationRootFragment per FlowTag and an ordered stack of flow tags, where
 * the last tag is the active, visible flow. An activity must call attach first: most navigation
 * calls return early until then, and detach from that same activity clears the roots and the
 * listener. A navigation call first picks the target flow and moves it to the top of the stack
 * through setActiveFlow. It then hands the screen change to that flow's root fragment. Finally it
 * shows only the active root in a hide/show transaction and tells the ActiveFlowListener. A
 * recursive lifecycle callback logs resumes and pauses, and reports the active flow again when one
 * of its fragments resumes.
 */
package mob.exchange.tech.conn.navigation

import androidx.annotation.StringRes
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import android.widget.Toast
import java.util.EnumMap
import mob.exchange.tech.conn.navigation.animation.Animation
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.navigation.flow.getFlowTag
import mob.exchange.tech.conn.navigation.listeners.ActiveFlowListener

object Navigation {
    /**
     * Set to true only at the end of attach and back to false in detach; every guarded call checks
     * it.
     */
    var isAttached = false
        private set

    private val fragmentLifeCycleListener = FragmentLifecycleListener()
    /**
     * EnumMap iterates in the enum's declared order, so initFlows adds root fragments to the
     * container in that order, not in list order.
     */
    private val flows = EnumMap<FlowTag, NavigationRootFragment>(FlowTag::class.java)
    /**
     * Holds no duplicates, because setActiveFlow moves an existing tag to the end instead of
     * adding it again. Neither attach nor detach clears it, so the order survives while flows is
     * rebuilt from the fragment manager.
     */
    private val flowStack = ArrayList<FlowTag>()
    /**
     * Time in milliseconds of the last back tap that showed the exit toast; 0 means no tap is
     * pending.
     */
    private var lastTimeExitTap = 0L
    private var activity: AppCompatActivity? = null
    private var fragmentManager: FragmentManager? = null
    private var container: Int = 0
    private var flowListener: ActiveFlowListener? = null
    /**
     * Pending one-shot action from doOnAttach; it sets this back to null itself when it runs.
     */
    private var onAttach: (() -> Unit)? = null

    // fragments
    fun getCurrentRootFragment(): NavigationRootFragment? {
        // Returns null when the stack is empty or when the top tag has no registered root, for
        // example after detach cleared flows.
        val currentFlowTag = flowStack.lastOrNull()
        return currentFlowTag?.let { flows[it] }
    }

    fun getCurrentFragment() = getCurrentRootFragment()?.currentFragment

    fun getFragmentCount() = getCurrentRootFragment()?.getFragmentsCount() ?: 0

    @StringRes
    var exitMessage: Int = 0
    /**
     * Returns null when no activity is attached and builds a new Toast on every call.
     */
    private fun getExitToast() = activity?.let {
        Toast.makeText(it, it.getString(exitMessage), Toast.LENGTH_LONG)
    }

    fun attach(activity: AppCompatActivity, container: Int) {
        this.activity = activity
        this.fragmentManager = activity.supportFragmentManager
        this.container = container

        // lifecycle logs
        this.fragmentManager?.unregisterFragmentLifecycleCallbacks(fragmentLifeCycleListener)
        // Unregistering first keeps repeated attach calls on the same manager from registering
        // twice. The true flag also delivers callbacks for child fragments of the roots.
        this.fragmentManager?.registerFragmentLifecycleCallbacks(fragmentLifeCycleListener, true)

        // init flows
        flows.clear()

        // After the activity is recreated, the manager already holds the restored roots, so the
        // map is rebuilt from them by tag; if two roots share a tag, the later one wins.
        fragmentManager?.fragments?.forEach {
            if (it is NavigationRootFragment) {
                flows[it.getFlowTag()] = it
            }
        }
        // log
        logCurrentFlowFragments()
        isAttached = true
        // Runs the action queued by doOnAttach only after isAttached is true, so its navigation
        // calls pass their guards.
        onAttach?.invoke()
    }

    fun detach(detachedActivity: AppCompatActivity) {
        // Only the activity that attached may tear the state down; a late detach from an older
        // activity leaves the newer one attached.
        if (detachedActivity == activity) {
            activity = null
            fragmentManager?.unregisterFragmentLifecycleCallbacks(fragmentLifeCycleListener)
            fragmentManager = null
            flows.clear()
            unsubscribeFromFlowListener()
            isAttached = false
        }
    }

    /**
     * Only one pending action is kept, so a second call before attach replaces the first.
     */
    fun doOnAttach(action: () -> Unit) {
        if (isAttached) {
            action()
        } else {
            // Выполняется один раз при следующем attach
            onAttach = {
                action()
                onAttach = null
            }
        }
    }

    fun reattachTopFragments() {
        if (!isAttached) return

        fragmentManager?.beginTransaction()?.apply {

            fragmentManager?.fragments
                ?.filterIsInstance<NavigationRootFragment>()
                ?.forEach { fragment ->
                    fragment.reattachTopFragments()
                    // Inside apply these are FragmentTransaction.detach and attach, not
                    // Navigation's. Detaching and reattaching each root in one transaction
                    // rebuilds its view after the root has reattached its own top fragments.
                    detach(fragment)
                    attach(fragment)
                }

            commit()
        }
    }

    /**
     * Counts every fragment in the manager, not only root fragments.
     */
    @VisibleForTesting
    fun addedFlowsCount() = fragmentManager?.fragments?.size

    // flow listener
    fun subscribeToFlowListener(activeFlowListener: ActiveFlowListener) {
        this.flowListener = activeFlowListener
        // The same listener is stored twice: setVisibleFlow uses this field, while the lifecycle
        // callback uses its own copy on resume.
        fragmentLifeCycleListener.flowListener = activeFlowListener
    }

    fun unsubscribeFromFlowListener() {
        this.flowListener = null
        fragmentLifeCycleListener.flowListener = null
    }

    // flows -------------------------------------------------------------------------------------
    fun setActiveFlow(flow: FlowTag, firstFragment: NavigationFragment? = null) {
        // Example: stack [A, B, C] with setActiveFlow(A) becomes [B, C, A]; a new D gives [A, B,
        // C, D]. Passing a firstFragment clears that root and pushes the fragment with no
        // animation. Without one, the root's first fragment is created only when the root is
        // empty.
        if (!isAttached) return

        if (!flowStack.contains(flow)) {
            // Добавим новый флоу в стек
            flowStack.add(flow)
        } else {
            // Если flow в стеке и НЕ на вершине, переместим его на вершину
            if (flowStack.contains(flow) && flowStack.last() != flow) {
                flowStack.find { it == flow }?.let {
                    flowStack.remove(it)
                }
                flowStack.add(flow)
            }
        }

        if (firstFragment == null) {
            // A missing root gives null, which is not 0, so nothing is initialised.
            if (getCurrentRootFragment()?.getFragmentsCount() == 0) {
                getCurrentRootFragment()?.initFirstFragment()
            }
        } else {
            getCurrentRootFragment()?.clear()
            getCurrentRootFragment()?.goForward(firstFragment, null)
        }
        // Изменим видимый flow
        setVisibleFlow(flow)
        // log
        logCurrentFlowFragments()
    }

    /**
     * Reads the tag from the root fragment, not from the stack, so it is null when the top tag has
     * no registered root.
     */
    fun getActiveFlow() = getCurrentRootFragment()?.getFlowTag()

    fun replaceCurrentFlow(flow: FlowTag) {
        if (!isAttached) return

        // Очистим текущий флоу
        getCurrentRootFragment()?.let {
            // The count is read once. Example: 3 screens → goBack, goBack, then the last screen is
            // removed only if the flow allows it, leaving 0 or 1 screens.
            for (i in 0 until (it.getFragmentsCount() ?: 0)) {
                if (it.getFragmentsCount() == 1) {
                    // Не убирать 1 экран, если возвращать его не нужно
                    if (it.canRemoveFirstScreenOnGoBack()) {
                        it.goBack()
                    }
                } else {
                    it.goBack()
                }
            }
        }
        // Удалим текущий флоу
        if (flowStack.lastIndex != -1) flowStack.removeAt(flowStack.lastIndex)

        // Активируем новый флоу
        setActiveFlow(flow)

        // log
        logCurrentFlowFragments()
    }

    fun goForward(fragment: NavigationFragment, animation: Animation? = null) {
        if (!isAttached) return

        // Does nothing when there is no active flow.
        getActiveFlow()?.let {
            goForward(fragment, it, animation)
        }
    }

    fun goForward(fragment: NavigationFragment, flow: FlowTag, animation: Animation? = null) {
        if (!isAttached) return

        // Обработка флоу
        if (getActiveFlow() != flow) {
            // Switching may first create the first screen of an empty root; the new fragment is
            // then pushed above it.
            setActiveFlow(flow)
        }

        // Переход
        getCurrentRootFragment()?.goForward(fragment, animation)

        // log
        logCurrentFlowFragments()
    }

    fun replaceTop(fragment: NavigationFragment) {
        if (!isAttached) return

        getActiveFlow()?.let {
            replaceTop(fragment, it)
        }
    }

    fun replaceTop(fragment: NavigationFragment, flow: FlowTag) {
        if (!isAttached) return

        // Обработка флоу
        if (getActiveFlow() != flow) {
            val rootFragment = flows[flow]
            // Elvis binds tighter than ==, so a missing root counts as 0. An empty target flow
            // gets the fragment as its first screen instead of a replacement, and the method
            // returns early.
            if (rootFragment?.getFragmentsCount() ?: 0 == 0) {
                setActiveFlow(flow, fragment)
                return
            }
            // Изменим текущий флоу
            setActiveFlow(flow)
        }

        // Переход
        getCurrentRootFragment()?.replaceTop(fragment)
        // log
        logCurrentFlowFragments()
    }

    fun replaceMyself(fragment: NavigationFragment) {
        if (!isAttached) return

        getActiveFlow()?.let {
            replaceMyself(fragment, it)
        }
    }

    fun replaceMyself(fragment: NavigationFragment, flow: FlowTag) {
        if (!isAttached) return

        // Uses the new fragment's own class as the target, so it replaces the screen of the same
        // class in that flow.
        replaceWith(fragment, fragment::class.java, flow)
    }

    /**
     * Замена конкретного фрагмента конкретного flow
     */
    fun replaceWith(fragment: NavigationFragment, targetClass: Class<*>) {
        if (!isAttached) return

        getActiveFlow()?.let {
            replaceWith(fragment, targetClass, it)
        }
    }

    /**
     * Замена конкретного фрагмента конкретного flow
     */
    fun replaceWith(
        fragment: NavigationFragment,
        targetClass: Class<*>,
        flow: FlowTag,
    ) {
        if (!isAttached) return

        // Обработка флоу
        if (getActiveFlow() != flow) {
            val rootFragment = flows[flow]
            // Same rule as replaceTop: an empty or missing root starts with this fragment instead
            // of replacing one.
            if (rootFragment?.getFragmentsCount() ?: 0 == 0) {
                setActiveFlow(flow, fragment)
                return
            }
            // Изменим текущий флоу
            setActiveFlow(flow)
        }

        // Переход
        getCurrentRootFragment()?.replaceWith(fragment, targetClass)
        // log
        logCurrentFlowFragments()
    }

    fun goBack() {
        if (!isAttached) return

        getCurrentRootFragment()?.let {
            // A root that forbids going back swallows the tap; only the state is logged.
            if (!it.canGoBack) return@let
            if (it.getFragmentsCount() != 1) {
                // В текущем флоу >1 фрагментов => Обычный переход
                navigationLog("GoBack").d("goBack")
                it.goBack()
            } else {
                // Example: stack [A] with one screen asks to exit. Stack [A, B] where B has one
                // screen pops B, keeping its screen unless removal is allowed, and shows A.
                if (flowStack.size == 1) {
                    // В флоу 1 фрагмент => Последний => Попытка выхода
                    exitWithConfirmation()
                } else if (flowStack.size > 1) {
                    // В текущем флоу 1 фрагмент => Смена текущей вкладки на предыдущую
                    // Вкладку текущую не убираем, чтобы потом можно было вернуться к ней
                    // Удаление первого экрана делаем, только если флоу это разрешает
                    if (it.canRemoveFirstScreenOnGoBack()) {
                        it.goBack()
                    }

                    navigationLog("GoBack").d("goBack, count: ${it.getFragmentsCount()}")
                    // Удалим текущий флоу из стека
                    flowStack.removeAt(flowStack.lastIndex)
                    // Изменим активный флоу на предыдущий
                    flowStack.lastOrNull()?.let { setVisibleFlow(it) }
                }
            }
        }

        // log
        logCurrentFlowFragments()
    }

    /**
     * Возвращает в стек навигации определенный экран
     * @return false, если нужного экрана не оказалось в стеке
     */
    fun goBackTo(targetClass: Class<*>): Boolean {
        if (!isAttached) return false

        // Returns false when not attached, when no flow is active, or when the root has no such
        // screen.
        return getActiveFlow()?.let { flowTag ->
            flows[flowTag]?.goBackTo(targetClass)
        } ?: false
    }

    fun <F : NavigationRootFragment> initFlows(newFlows: List<F>) {
        // When not attached, removeFlows does nothing and fragmentManager is null, so the new
        // roots are only put into the map.
        removeFlows()
        newFlows.forEach { flows[it.getFlowTag()] = it }

        fragmentManager?.beginTransaction()?.apply {
            flows.forEach { (_, fragment) ->
                add(container, fragment)
            }
            // commitNow adds the roots at once, so a following setVisibleFlow finds them among the
            // manager's fragments.
            commitNow()
        }
    }

    fun removeFlows() {
        if (!isAttached) return

        flowStack.clear()
        flows.forEach { (_, fragment) ->
            fragment.clear()
        }
        flows.clear()
        fragmentManager?.beginTransaction()?.apply {

            // Removes every root the manager holds, including any that were never in the map.
            fragmentManager?.fragments
                ?.filterIsInstance<NavigationRootFragment>()
                ?.forEach { fragment ->
                    remove(fragment)
                }
            commitNow()
        }
    }

    fun checkFragmentIsCurrent(fragment: NavigationFragment): Boolean {
        // Fragment's equals is identity-based, so this is true only for the same instance.
        return (getCurrentFragment() == fragment)
    }

    // private -----------------------------------------------------------------------------------
    fun exitWithConfirmation() {
        if (!isAttached) return

        if (activity != null) {
            val currentTime = System.currentTimeMillis()
            // Example: a tap at 10000 shows the toast; a tap at 11500 (difference 1500) finishes
            // the activity, while one at 12500 shows the toast again and restarts the window. With
            // a stored 0, the first tap never exits.
            if (currentTime - lastTimeExitTap < DOUBLE_TAP_EXIT_DELAY) { // <2sec
                // Выход
                lastTimeExitTap = 0
                activity?.finish()
                getExitToast()?.cancel()
            } else {
                getExitToast()?.show()
                lastTimeExitTap = currentTime
            }
        }
    }

    private fun setVisibleFlow(flow: FlowTag) {
        navigationLog("SetVisibleFlow").d(flow.name)
        // Изменим видимый flow
        fragmentManager?.beginTransaction()?.apply {
            // Iterates the manager's fragments, not the map, and changes only roots whose hidden
            // state is wrong; commit is asynchronous.
            fragmentManager?.fragments
                ?.filterIsInstance<NavigationRootFragment>()
                ?.forEach { fragment ->
                    if (fragment.getFlowTag() == flow) {
                        if (fragment.isHidden) {
                            show(fragment)
                        }
                    } else if (!fragment.isHidden) {
                        hide(fragment)
                    }
                }
            commit()
        }
        // Вызовем listener
        flowListener?.activeFlowChanged(flow)
        // log
        logCurrentFlowFragments()
    }

    // log
    private fun logCurrentFlowFragments() {
        // Logs nothing unless both a root and a current screen exist.
        val currentRootFragment = getCurrentRootFragment() ?: return
        val currentFragment = getCurrentFragment() ?: return

        navigationLog().d(
            "%s, root: %s, fragment: %s, count: %s",
            flowStack.lastOrNull(),
            currentRootFragment::class.java.simpleName,
            currentFragment::class.java.simpleName,
            getFragmentCount())

        // Builds text such as "[A, 2], [B, 1]" in stack order.
        val flowsWithCounts = StringBuilder()
        flowStack.forEachIndexed { index, flowTag ->
            flowsWithCounts.append("[").append("$flowTag").append(", ")
                .append("${flows[flowTag]?.getFragmentsCount()}").append("]")
            if (index != flowStack.lastIndex) {
                flowsWithCounts.append(", ")
            }
        }

        navigationLog().d("flowStack: %s", flowsWithCounts)

        // View flows, not presented in flow stack
        val otherFlows = flows.filter { (flowTag, _) -> !flowStack.contains(flowTag) }
        flowsWithCounts
            .append(", ")
            .apply {
                otherFlows.forEach { (flowTag, fragment) ->
                    append("[").append("$flowTag").append(", ")
                        .append("${fragment.getFragmentsCount()}")
                        .append("], ")
                }
                // Drops the trailing ", ": after the last other flow, or the one appended above
                // when there are no other flows.
                delete(length - 2, length)
            }

        navigationLog().d("all flows: %s", flowsWithCounts)
    }

    private class FragmentLifecycleListener(
        var flowListener: ActiveFlowListener? = null,
    ) : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
            super.onFragmentResumed(fm, f)
            navigationLog("Resume").d(f::class.java.simpleName)

            logCurrentFlowFragments()
            // Вызовем listener
            (f as? NavigationFragment)?.getFlowTag()?.let {
                if (it == flowStack.lastOrNull()) {
                    flowListener?.activeFlowChanged(it)
                }
            }
        }

        override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
            super.onFragmentPaused(fm, f)
            navigationLog("Pause").d(f::class.java.simpleName)

            logCurrentFlowFragments()
        }
    }
}

/**
 * Window in milliseconds between two back taps that exits the app, compared against
 * System.currentTimeMillis differences.
 */
private const val DOUBLE_TAP_EXIT_DELAY = 2000L
