/*
 * Shows a centred success dialog for a transfer to the main account, with the amount, a message
 * and a withdraw button whose action the caller supplies through onBtnWithdrawClick.
 */
package mob.exchange.tech.conn.ui.fragments.transfer

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.Window
import kotlinx.android.synthetic.main.dialog_transfer_to_main_success.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.extensions.colorize
import mob.exchange.tech.conn.utils.extensions.showActionDisabled
import mob.exchange.tech.conn.utils.extensions.showActionEnabled

class TransferToMainSuccessDialog(context: Context) : Dialog(context) {

    /**
     * JvmName keeps this function from clashing with the setter the JVM generates for
     * onBtnWithdrawClick.
     */
    @JvmName("setOnBtnWithdrawClickFn") fun setOnBtnWithdrawClick(value: (() -> Unit)?) { onBtnWithdrawClick = value }
    var onBtnWithdrawClick: (() -> Unit)? = null

    init {
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_transfer_to_main_success)

        icon_withdraw.colorize(R.color.primary)
        btn_withdraw.setOnClickListener {
            // The dialog closes before the callback runs; with no callback set, a tap only closes
            // it.
            dismiss()
            onBtnWithdrawClick?.invoke()
        }
        btn_close.setOnClickListener {
            dismiss()
        }
        window?.setGravity(Gravity.CENTER)
    }

    fun setWithdrawVisible(visible: Boolean) {
        btn_withdraw?.let {
            // Switches between the enabled and disabled looks from the view extensions.
            if (visible) it.showActionEnabled()
            else it.showActionDisabled(false)
        }
    }

    fun show(message: String, sum: String) {
        tv_transfer_summ.text = sum
        textView27.text = message
        super.show()
    }
}
