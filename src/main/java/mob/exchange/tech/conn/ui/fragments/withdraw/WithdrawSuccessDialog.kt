/*
 * Shows a dialog without a title that displays the withdrawn sum. Its track button hands the
 * dialog to the caller's onClick, and its close button dismisses it.
 */
package mob.exchange.tech.conn.ui.fragments.withdraw

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import mob.exchange.tech.conn.R

class WithdrawSuccessDialog(
    context: Context,
    private val sum: String,
    onClick: (Dialog) -> Unit
): Dialog(context) {

    init {
        // The window feature must be requested before setContentView.
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_withdraw_success)

        findViewById<TextView>(R.id.tv_withdraw_dialog_summ).text = sum
        findViewById<Button>(R.id.btn_track_your_transaction).setOnClickListener { onClick(this) }
        findViewById<ImageButton>(R.id.btn_close_withdraw_dialog).setOnClickListener { dismiss() }
    }

    override fun show() {
        super.show()
        // Auto-close after 5 seconds
        Handler().postDelayed({
            // The dialog may already have been closed by the user, so dismiss runs only if it is
            // still showing.
            if (isShowing) {
                dismiss()
            }
        }, 5000)
    }
}
