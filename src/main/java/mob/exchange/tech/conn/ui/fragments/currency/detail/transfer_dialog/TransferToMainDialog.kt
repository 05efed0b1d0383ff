package mob.exchange.tech.conn.ui.fragments.currency.detail.transfer_dialog

import android.content.Context
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import mob.exchange.tech.conn.R

/**
 * Shown when withdrawing with an empty main balance but money on the trading account: offers to
 * transfer it to the main account first.
 */
class TransferToMainDialog(context: Context) : BottomSheetDialog(context) {

    /**
     * Stays null until setOnTransferToMainClick, and again after onCleared; a tap then only
     * dismisses.
     */
    private var onTransferToMainClick: (() -> Unit)? = null

    init {
        setContentView(R.layout.dialog_transfer_to_main)
        findViewById<View>(R.id.btnTransferToMain)?.setOnClickListener {
            // The callback runs before dismiss, so it still sees the dialog showing.
            onTransferToMainClick?.invoke()
            dismiss()
        }
        findViewById<View>(R.id.btnTransferToMainCancel)?.setOnClickListener { dismiss() }
    }

    fun setOnTransferToMainClick(listener: () -> Unit) {
        onTransferToMainClick = listener
    }

    /** Drops the callback so the dialog holds no reference to its screen. */
    fun onCleared() {
        onTransferToMainClick = null
    }
}
