/*
 * Shows a guide dialog that can't be cancelled by the back button or an outside touch, so it
 * closes only through its three buttons. Each button runs its optional callback and then dismisses
 * the dialog.
 */
package mob.exchange.tech.conn.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.TextView
import mob.exchange.tech.conn.R

class GuideDialog(
    context: Context
): Dialog(context) {

    init {
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_guide)
        setCancelable(false)

        findViewById<TextView>(R.id.btnLearnMore).setOnClickListener {
            onLearnMoreClick?.invoke()
            dismiss()
        }
        findViewById<TextView>(R.id.btnRemindMe).setOnClickListener {
            onRemindClick?.invoke()
            dismiss()
        }
        findViewById<TextView>(R.id.btnUnderstand).setOnClickListener {
            onUnderstandClick?.invoke()
            dismiss()
        }
    }

    /**
     * The explicit setters get their own JVM names so they don't clash with the setters Kotlin
     * generates for the properties.
     */
    @JvmName("setOnRemindClickFn") fun setOnRemindClick(value: (() -> Unit)?) { onRemindClick = value }
    var onRemindClick: (() -> Unit)? = null
    @JvmName("setOnLearnMoreClickFn") fun setOnLearnMoreClick(value: (() -> Unit)?) { onLearnMoreClick = value }
    var onLearnMoreClick: (() -> Unit)? = null
    @JvmName("setOnUnderstandClickFn") fun setOnUnderstandClick(value: (() -> Unit)?) { onUnderstandClick = value }
    var onUnderstandClick: (() -> Unit)? = null

    /**
     * Clearing the callbacks lets callers release their lambdas while the dialog object lives on.
     */
    fun onCleared() {
        onLearnMoreClick = null
        onUnderstandClick = null
        onRemindClick = null
    }
}
