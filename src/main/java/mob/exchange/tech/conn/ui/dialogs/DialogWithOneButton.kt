/*
 * Shows a dialog fragment with a title, an optional description and one action button that can
 * show progress, all passed as resource ids in its arguments. getInstance returns the fragment
 * already registered under the tag, or builds a new one. The arguments are read lazily into texts
 * and a width when the view is created and resumed. onAction must be set before the view is
 * created. The close icon, outside touches and dismiss all end in onDismiss, which
 * dismissWithoutCallback skips.
 */
package mob.exchange.tech.conn.ui.dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.annotation.DimenRes
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.views.ProgressButtonView
import mob.exchange.tech.conn.utils.extensions.gone

class DialogWithOneButton : DialogFragment() {
    companion object {
        fun getInstance(fragmentManager: FragmentManager,
                        tag: String,
                        @StringRes title: Int,
                        @StringRes description: Int? = null,
                        @StringRes btnText: Int,
                        @DimenRes dialogWidth: Int? = null,
                        cancelOnTouchOutside: Boolean = true
        ): DialogWithOneButton {
            // Reusing the fragment found under the tag keeps an already shown or recreated dialog
            // from being added twice; its stored arguments win over the ones passed here.
            return fragmentManager.findFragmentByTag(tag) as? DialogWithOneButton
                ?: getInstance(tag, title, description, btnText, dialogWidth, cancelOnTouchOutside)
        }

        private fun getInstance(tag: String,
                                @StringRes title: Int,
                                @StringRes description: Int? = null,
                                @StringRes btnText: Int,
                                @DimenRes dialogWidth: Int? = null,
                                cancelOnTouchOutside: Boolean = true
        ): DialogWithOneButton {
            return DialogWithOneButton().apply {
                arguments = Bundle().apply {
                    putString(TAG_KEY, tag)
                    putInt(TITLE_KEY, title)
                    // Null optional values are left out of the bundle, so later reads fall back to
                    // 0, which means no description and WRAP_CONTENT width.
                    if (description != null) putInt(DESCRIPTION_KEY, description)
                    putInt(BTN_TEXT_KEY, btnText)
                    if (dialogWidth != null) putInt(DIALOG_WIDTH_KEY, dialogWidth)
                    putBoolean(CANCEL_ON_TOUCH_OUTSIDE_KEY, cancelOnTouchOutside)
                }
            }
        }

        private const val TAG_KEY = "tagKey"
        private const val TITLE_KEY = "titleKey"
        private const val DESCRIPTION_KEY = "descriptionKey"
        private const val BTN_TEXT_KEY = "btnTextKey"
        private const val DIALOG_WIDTH_KEY = "dialogWidthKey"
        private const val CANCEL_ON_TOUCH_OUTSIDE_KEY = "cancelOnTouchOutsideKey"
    }

    /**
     * Lazy, so the arguments are read on first use and cached for the fragment's lifetime.
     */
    private val dialogTag: String by lazy { arguments?.getString(TAG_KEY) ?: "" }
    private val titleText: String by lazy { getTextFromBundle(TITLE_KEY) }
    private val descriptionText: String by lazy { getTextFromBundle(DESCRIPTION_KEY) }
    private val btnText: String by lazy { getTextFromBundle(BTN_TEXT_KEY) }
    private val dialogWidth: Int by lazy { arguments?.getInt(DIALOG_WIDTH_KEY) ?: 0 }
    private val cancelOnTouchOutside: Boolean by lazy { arguments?.getBoolean(CANCEL_ON_TOUCH_OUTSIDE_KEY) ?: true }

    /**
     * requireView throws if called before onCreateView or after the view is destroyed.
     */
    fun setProgress(value: Boolean) {
        requireView().findViewById<ProgressButtonView>(R.id.btn_action)?.setProgress(value)
    }

    fun getProgress(): Boolean {
        val btnAction = requireView().findViewById<ProgressButtonView>(R.id.btn_action)

        return btnAction?.getProgress() ?: false
    }

    /**
     * Read only in onViewCreated, so a value set after the view exists doesn't reach the button.
     */
    private var onAction: (() -> Unit)? = null

    fun getOnAction(): (() -> Unit)? = onAction
    fun setOnAction(onAction: (() -> Unit)?) {
        this.onAction = onAction
    }

    private var onDismiss: (() -> Unit)? = null

    fun getOnDismiss(): (() -> Unit)? = onDismiss
    fun setOnDismiss(onDismiss: (() -> Unit)?) {
        this.onDismiss = onDismiss
    }

    /**
     * Skips showing when the fragment is already added; showNow commits the transaction at once,
     * so isAdded is true on return.
     */
    fun show(manager: FragmentManager) {
        if (!isAdded) super.showNow(manager, dialogTag)
    }

    /**
     * Clearing onDismiss first means onDismiss(DialogInterface) finds no callback to run.
     */
    fun dismissWithoutCallback() {
        onDismiss = null
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_with_one_button, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ImageButton>(R.id.cancel).setOnClickListener { dismiss() }
        requireView().findViewById<TextView>(R.id.title).text = titleText

        // A missing description id yields an empty string, and the view is then hidden instead of
        // leaving blank space.
        if (descriptionText.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.description).text = descriptionText
        } else {
            requireView().findViewById<TextView>(R.id.description).gone()
        }

        requireView().findViewById<ProgressButtonView>(R.id.btn_action).setText(btnText)
        dialog?.setCanceledOnTouchOutside(cancelOnTouchOutside)
        requireView().findViewById<ProgressButtonView>(R.id.btn_action).setOnButtonClicked(onAction)
    }

    override fun onResume() {
        super.onResume()

        // Applied on every resume, once the dialog window exists; for example, dialogWidth 0 gives
        // WRAP_CONTENT, and any other value is read as a dimension resource in pixels.
        dialog?.window?.attributes = dialog?.window?.attributes?.apply {
            width = if (dialogWidth == 0 ) ViewGroup.LayoutParams.WRAP_CONTENT else resources.getDimensionPixelSize(dialogWidth)
            height =  ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    /**
     * Both overrides ignore the passed tag and always register under dialogTag, which getInstance
     * later looks up.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        super.showNow(manager, dialogTag)
    }

    override fun showNow(manager: FragmentManager, tag: String?) {
        super.showNow(manager, dialogTag)
    }

    /**
     * Guarded so that dismissing a dialog that was never shown or was already removed does
     * nothing.
     */
    override fun dismiss() {
        if (isAdded) super.dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        onDismiss?.invoke()
    }

    private fun getTextFromBundle(key: String): String {
        // 0 is both getInt's default for a missing key and the marker for an unset text, so it
        // maps to an empty string instead of a resource lookup.
        return when (val res = arguments?.getInt(key) ?: 0) {
            0 -> ""
            else -> getString(res)
        }
    }
}
