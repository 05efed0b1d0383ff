/*
 * Each registration hangs a global layout listener on the activity's root view and reports only
 * changes of keyboard visibility. The companion map keeps one registration per listener and
 * detaches replaced or removed ones.
 */
package mob.exchange.tech.conn.utils

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

/**
 * Tells a listener when the soft keyboard shows or hides, judged from how much of the window the
 * visible frame leaves uncovered.
 */
class KeyboardUtils private constructor(
    activity: Activity,
    private val listener: SoftKeyboardToggleListener
) : ViewTreeObserver.OnGlobalLayoutListener {

    interface SoftKeyboardToggleListener {
        fun onToggleSoftKeyboard(isVisible: Boolean)
    }

    /**
     * The first child of the content frame, or the frame itself when it is empty.
     */
    private val rootView: View = activity.findViewById<ViewGroup>(android.R.id.content)!!.let { it.getChildAt(0) ?: it }
    private val density = activity.resources.displayMetrics.density
    /**
     * Null so the first layout always reports a state.
     */
    private var lastVisible: Boolean? = null

    init {
        rootView.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    override fun onGlobalLayout() {
        val frame = Rect()
        rootView.getWindowVisibleDisplayFrame(frame)
        // Pixels of the root height outside the visible frame.
        val covered = rootView.rootView.height - (frame.bottom - frame.top)
        // E.g. 840 px covered at density 3 is 280 dp, above 200, so the keyboard counts as
        // visible.
        val isVisible = covered / density > KEYBOARD_MIN_HEIGHT_DP
        // Only changes are reported.
        if (lastVisible != isVisible) {
            lastVisible = isVisible
            listener.onToggleSoftKeyboard(isVisible)
        }
    }

    private fun detach() {
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }

    companion object {
        private const val KEYBOARD_MIN_HEIGHT_DP = 200

        private val attached = HashMap<SoftKeyboardToggleListener, KeyboardUtils>()

        /**
         * Adding a listener again replaces its previous registration.
         */
        fun addKeyboardToggleListener(activity: Activity, listener: SoftKeyboardToggleListener) {
            // Detaches any earlier registration first so that no stale global layout listener
            // stays on the old root.
            removeKeyboardToggleListener(listener)
            attached[listener] = KeyboardUtils(activity, listener)
        }

        fun removeKeyboardToggleListener(listener: SoftKeyboardToggleListener) {
            attached.remove(listener)?.detach()
        }
    }
}
