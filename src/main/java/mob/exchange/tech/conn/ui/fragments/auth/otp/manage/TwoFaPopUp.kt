/*
 * A bottom-sheet dialog that asks for one line of text, such as a 2FA code, and passes it to
 * callers through onAction, onTextChanged and onDismiss. The companion getInstance stores the tag,
 * title, description and button label in the arguments bundle, and lazy properties read them back
 * after creation. The error state is stored on the input view itself: isSelected true means no
 * error. Every view-backed property calls requireView, so it can only be used between onCreateView
 * and the view's destruction.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp.manage

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.views.ProgressButtonView
import mob.exchange.tech.conn.ui.views.edit_text.EditTextWithBackPressedCallback
import mob.exchange.tech.conn.utils.extensions.setState
import mob.exchange.tech.conn.utils.inputlistener.EditTextChangedListener

class TwoFaPopUp : BottomSheetDialogFragment() {

    /**
     * Read once from the bundle that the private getInstance writes. Every show variant uses it as
     * the fragment tag.
     */
    private val dialogTag: String by lazy {
        arguments?.getString(TAG_KEY).orEmpty()
    }

    private val title: String by lazy {
        arguments?.getString(TITLE_KEY).orEmpty()
    }

    private val description: String by lazy {
        arguments?.getString(DESCRIPTION_KEY).orEmpty()
    }

    private val actionText: String by lazy {
        arguments?.getString(ACTION_KEY).orEmpty()
    }

    /**
     * JvmName gives these setters a different JVM name, so they don't clash with the property
     * setters generated for onAction and onDismiss.
     */
    @JvmName("setOnActionFn") fun setOnAction(value: ((String) -> Unit)?) { onAction = value }
    var onAction: ((String) -> Unit)? = null
    @JvmName("setOnDismissFn") fun setOnDismiss(value: (() -> Unit)?) { onDismiss = value }
    var onDismiss: (() -> Unit)? = null
    var onTextChanged: ((String) -> Unit)? = null


    /**
     * Typing clears any error state, because isSelected is set back to true. The action button is
     * enabled only while the text is non-empty, and the current text is then forwarded to
     * onTextChanged.
     */
    private val textListener =  EditTextChangedListener {
        requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).isSelected = true
        requireView().findViewById<ProgressButtonView>(R.id.popup_action).setButtonIsEnable(it.isNotEmpty())
        onTextChanged?.invoke(requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).text.toString())
    }

    /**
     * The setter detaches textListener before calling setText, so setting text from code neither
     * fires onTextChanged nor changes the button state. It moves the cursor to the end before
     * reattaching the listener.
     */
    var text: String
        get() {
            return  requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input)?.text.toString()
        }
        set(value) {
            requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input)?.removeTextChangedListener(textListener)
            requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input)?.setText(value)
            requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input)?.setSelection(value.length)
            requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input)?.addTextChangedListener(textListener)
        }

    @JvmName("setProgressFn") fun setProgress(value: Boolean) { isProgress = value }
    /**
     * Delegates to the action button's progress flag. The getter reports false if the button can't
     * be found.
     */
    var isProgress: Boolean
        get() {
            return requireView().findViewById<ProgressButtonView>(R.id.popup_action)?.progress ?: false
        }
        set(value) {
            requireView().findViewById<ProgressButtonView>(R.id.popup_action)?.progress = value
        }

    @JvmName("setErrorFn") fun setError(value: Boolean) { isError = value }
    /**
     * Stored as the inverse of the input's isSelected. Setting it true clears the text first, and
     * that change fires textListener, which sets isSelected to true. The deselect on the next line
     * must come after, or the listener would undo the error.
     */
    var isError: Boolean
        get() {
            return !(requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input)?.isSelected ?: true)
        }
        set(value) {
            if (value) requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input)?.setText("")
            requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input)?.isSelected = !value
        }

    /**
     * Returns early if the dialog is already added. showNow runs the transaction right away, so
     * isAdded is true as soon as this returns.
     */
    fun show(manager: FragmentManager) {
        if (this.isAdded) return

        super.showNow(manager, dialogTag)
    }

    /**
     * Both overrides ignore the tag they are given and use dialogTag instead. This keeps the
     * findFragmentByTag lookup in getInstance consistent.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        super.showNow(manager, dialogTag)
    }

    override fun showNow(manager: FragmentManager, tag: String?) {
        super.showNow(manager, dialogTag)
    }

    /**
     * Returns if the dialog isn't added. Otherwise it hides the keyboard while the input is still
     * attached to a window, then dismisses.
     */
    override fun dismiss() {
        if (!isAdded) return

        hideKeyboard()
        super.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.BSDialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_2fa_popup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<AppCompatTextView>(R.id.popup_title).text = title
        requireView().findViewById<AppCompatTextView>(R.id.popup_description).text = description
        requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).isSelected = true
        requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).addTextChangedListener(textListener)
        // Fires on the IME Done action or on an Enter key-down. It clears the error state and
        // sends the text, or an empty string if there is none. Returning false leaves the default
        // editor handling in place.
        requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || (event?.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).isSelected = true
                onAction?.invoke(requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).text?.toString().orEmpty())
            }
            false
        }
        // A back press that the input receives closes the dialog instead of only hiding the
        // keyboard.
        requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).setOnBackPressed { dismiss() }
        requireView().findViewById<ProgressButtonView>(R.id.popup_action).setText( actionText)
        // The button stays disabled until textListener sees non-empty text.
        requireView().findViewById<ProgressButtonView>(R.id.popup_action).setButtonIsEnable( false )
        requireView().findViewById<ProgressButtonView>(R.id.popup_action).setOnButtonClicked {
            requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).isSelected = true
            onAction?.invoke(requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).text?.toString().orEmpty())
        }
        dialog?.setCanceledOnTouchOutside(false)

        // Opens the sheet fully expanded each time it shows, rather than at the peek height.
        dialog?.setOnShowListener { setState(BottomSheetBehavior.STATE_EXPANDED) }
    }

    override fun onResume() {
        super.onResume()
        // The input gets focus first. The keyboard request is posted so it runs after the current
        // message, once the view can accept input.
        requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).requestFocus()
        requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).post {
            val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input), InputMethodManager.SHOW_FORCED)
        }
    }

    /**
     * The keyboard is hidden whenever the dialog leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        hideKeyboard()
    }

    /**
     * Resets the dialog for reuse: empty text, no error and no progress. The listener stays
     * attached, so setText("") also disables the button and calls onTextChanged with an empty
     * string before onDismiss runs.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).setText("")
        requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).isSelected = true
        requireView().findViewById<ProgressButtonView>(R.id.popup_action).progress = false
        onDismiss?.invoke()
    }

    private fun hideKeyboard() {
        val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).windowToken, 0)
    }

    companion object {
        private const val TAG_KEY = "tagKey"
        private const val TITLE_KEY = "titleKey"
        private const val DESCRIPTION_KEY = "descriptionKey"
        private const val ACTION_KEY = "actionKey"

        /**
         * If a fragment with this tag already exists in fragmentManager, it is returned unchanged
         * and the new title, description and actionText are ignored. For example, a second call
         * with tag "x" and title "B" still shows the title from the first call.
         */
        fun getInstance(
            fragmentManager: FragmentManager,
            tag: String,
            title: String,
            description: String,
            actionText: String
        ): TwoFaPopUp {
            return fragmentManager.findFragmentByTag(tag) as? TwoFaPopUp
                ?: TwoFaPopUp.getInstance(tag, title, description, actionText)
        }

        /**
         * Builds a new instance. All four values go into the arguments bundle, where the lazy
         * properties read them back.
         */
        private fun getInstance(
            tag: String,
            title: String,
            description: String,
            actionText: String
        ): TwoFaPopUp = TwoFaPopUp().apply {
            arguments = Bundle().apply {
                putString(TAG_KEY, tag)
                putString(TITLE_KEY, title)
                putString(DESCRIPTION_KEY, description)
                putString(ACTION_KEY, actionText)
            }
        }
    }
}
