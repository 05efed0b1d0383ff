/*
 * Builds an alert dialog that says a PIN was either changed or created, and sends both its close
 * button and a cancel to the caller's closeDialogAction. getDialog only builds the dialog and
 * stores it, so it must run before show, hide or isShowing, which otherwise do nothing and return
 * null.
 */
package mob.exchange.tech.conn.ui.fragments.auth.pin

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.TextView
import mob.exchange.tech.conn.R

class PinDialog(val closeDialogAction: () -> Unit) {

    var dialog: AlertDialog? = null

    fun getDialog(context: Context, changeingPin: Boolean) {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.alert_pin_changed, null)
        val tvTitle = dialogView.findViewById<TextView>(R.id.tw_title_alert)
        tvTitle.text = context.getString(if (changeingPin) R.string.PIN_changed else R.string.PIN_created)
        // The close button only calls the callback and does not dismiss the dialog itself, so the
        // callback is expected to call hide.
        dialogView.findViewById<ImageButton>(R.id.btn_close_alert).setOnClickListener { closeDialogAction() }
        dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(true)
            .setOnCancelListener { closeDialogAction() }
            .create()
    }

    fun show() = dialog?.show()
    fun hide() = dialog?.dismiss()
    /**
     * Returns null rather than false while getDialog has not been called.
     */
    fun isShowing() = dialog?.isShowing
}
