/*
 * Waiting dialog that ignores touches outside it. Its show and dismiss calls are guarded by
 * isAdded, so repeated calls do nothing. dismiss(false) closes it once without running the
 * onDismiss callback.
 */
package mob.exchange.tech.conn.ui.fragments.kyc

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import mob.exchange.tech.conn.R

class LoadingDialog : DialogFragment() {

    /**
     * The JvmName keeps this function from clashing with the setter generated for onDismiss, which
     * has the same JVM signature.
     */
    @JvmName("setOnDismissFn") fun setOnDismiss(value: (() -> Unit)?) { onDismiss = value }
    var onDismiss: (() -> Unit)? = null
    private var withDismissCallback = true

    override fun onCreate(savedInstanceState: Bundle?) {
        setStyle(STYLE_NO_TITLE, 0)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        dialog?.setCanceledOnTouchOutside(false)
        return inflater.inflate(R.layout.dialog_kyc_waiting, container, false)
    }

    override fun onDismiss(dialog: DialogInterface) {
        if (withDismissCallback) {
            onDismiss?.invoke()
        }
        // Reset after every close so that a suppressed callback affects only that one dismissal.
        withDismissCallback = true
        super.onDismiss(dialog)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        if (isAdded) return
        // Routed to showNow, so isAdded is true right after this call and an immediate second show
        // does nothing.
        super.showNow(manager, tag)
    }

    override fun showNow(manager: FragmentManager, tag: String?) {
        if (isAdded) return
        super.showNow(manager, tag)
    }

    // withCallback = false closes the dialog without invoking onDismiss
    fun dismiss(withCallback: Boolean = true) {
        if (isAdded) {
            withDismissCallback = withCallback
            dismiss()
        }
    }

    override fun dismiss() {
        if (!isAdded) return
        super.dismiss()
    }
}
