/*
 * Shows a centred, untitled dialog telling the user that a transfer to derivatives succeeded, with
 * the amount and a message.
 */
package mob.exchange.tech.conn.ui.fragments.transfer

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.Window
import kotlinx.android.synthetic.main.dialog_transfer_to_derivatives_success.*
import mob.exchange.tech.conn.R

class TransferToDerivativesSuccessDialog(context: Context) : Dialog(context) {

    init {
        // This must come before setContentView, since Android rejects feature requests once
        // content is added.
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_transfer_to_derivatives_success)
        btn_close.setOnClickListener {
            dismiss()
        }
        window?.setGravity(Gravity.CENTER)
    }

    fun show(message: String, sum: String) {
        tv_transfer_summ.text = sum
        textView27.text = message
        super.show()
    }
}
