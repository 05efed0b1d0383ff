/*
 * Shows a confirmation dialog for logging out. Confirming sends a logout analytics event, runs the
 * optional onConfirm callback, then swaps the logout button for a progress bar and hides both ways
 * of closing. The dialog does not dismiss itself after confirming.
 */
package mob.exchange.tech.conn.ui.dialogs

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.invisible
import mob.exchange.tech.conn.utils.extensions.isGone
import mob.exchange.tech.conn.utils.extensions.visible

class LogoutDialog(
    activity: Activity,
    private val onConfirm: (() -> Unit)? = null,
) : CustomDialog(activity, false) {

    /**
     * The setter throws away any value it is given, so layout always resolves to dialog_logout.
     */
    override var layout: Int
        get() = R.layout.dialog_logout
        set(value) {}

    override fun bindViews(v: View) {
        v.findViewById<ImageButton>(R.id.logout_close).setOnClickListener {
            dismiss()
        }
        v.findViewById<Button>(R.id.btn_log_out).setOnClickListener {
            // The event is sent when the button is tapped, before onConfirm runs.
            AnalyticsManager.sendEvent(AnalyticsManager.Event.LogoutSuccess)
            onConfirm?.invoke()
            v.findViewById<Button>(R.id.btn_log_out).invisible()
            v.findViewById<ProgressBar>(R.id.progress).visible()
            v.findViewById<ImageButton>(R.id.logout_close).gone()
            v.findViewById<TextView>(R.id.cancel_logout).invisible()
        }
        v.findViewById<TextView>(R.id.cancel_logout).setOnClickListener {
            // Cancel only dismisses while the progress bar is still hidden, that is, before
            // confirmation has started.
            if (v.findViewById<ProgressBar>(R.id.progress).isGone()) {
                dismiss()
            }
        }
    }
}
