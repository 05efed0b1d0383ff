/*
 * Shows a title and a text in a bottom sheet, closed by tapping its content. Callers build it
 * through newInstance, which stores both strings in the arguments bundle so that they survive
 * recreation. The lazy properties read them back when the view is created and fall back to empty
 * strings when arguments are missing.
 */
package mob.exchange.tech.conn.ui.fragments.margin.transfer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import mob.exchange.tech.conn.R

class TooltipDialog : BottomSheetDialogFragment() {

    companion object {
        const val TAG = "TooltipDialog"

        private const val TITLE_KEY = "titleKey"
        private const val TEXT_KEY = "textKey"

        fun newInstance(title: String, text: String): TooltipDialog {
            val tooltipDialog = TooltipDialog()

            val bundle = Bundle()
            bundle.putString(TITLE_KEY, title)
            bundle.putString(TEXT_KEY, text)
            tooltipDialog.arguments = bundle

            return tooltipDialog
        }
    }

    private val title by lazy { arguments?.getString(TITLE_KEY) ?: "" }
    private val text by lazy { arguments?.getString(TEXT_KEY) ?: "" }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_tooltip, container, false)
        view.findViewById<TextView>(R.id.tvTooltipTitle).text = title
        view.findViewById<TextView>(R.id.tvTooltipText).text = text
        // A click anywhere on the root view closes the sheet.
        view.setOnClickListener {
            dismiss()
        }
        return view
    }
}
