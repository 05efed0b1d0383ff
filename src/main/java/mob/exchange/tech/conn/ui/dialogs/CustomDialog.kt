/*
 * Base for dialogs built from a layout that the subclass picks. getCustomDialog inflates the
 * layout, lets the subclass wire views in bindViews, then builds and stores an AlertDialog that
 * show and dismiss act on.
 */
package mob.exchange.tech.conn.ui.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View

abstract class CustomDialog(val activity: Activity,
                            val cancelable: Boolean = true,
                            val onClose: (() -> Unit)? = null) {
    open var layout = 0
    private var dialog: AlertDialog? = null

    fun getCustomDialog(): AlertDialog {
        val dialog = LayoutInflater.from(activity).inflate(layout, null)
        bindViews(dialog)
        // onClose runs only when the dialog is cancelled, not when dismiss is called.
        this.dialog = AlertDialog.Builder(activity)
            .setView(dialog)
            .setCancelable(cancelable)
            .setOnCancelListener { onClose?.invoke() }
            .create()

        return this.dialog!!
    }

    fun getDialog(): AlertDialog? {
        return dialog
    }

    fun setDialog(dialog: AlertDialog?) {
        this.dialog = dialog
    }

    /**
     * Both do nothing until getCustomDialog or setDialog has stored a dialog.
     */
    fun dismiss() = dialog?.dismiss()
    fun show() = dialog?.show()

    abstract fun bindViews(v: View)
}
