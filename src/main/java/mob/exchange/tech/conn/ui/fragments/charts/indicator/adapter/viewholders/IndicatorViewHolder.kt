/*
 * Base class for expandable indicator rows. It binds the shared title, select button and arrow
 * state from an Indicator, switches between an expanded settings view and a divider, and formats a
 * parenthesised summary of parameter values. Subclasses supply the listeners and
 * updateDescription. TextChangedListener calls updateDescription after each edit it can parse, so
 * the summary follows the typed values.
 */
package mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.viewholders

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.adapters.delagates.DelegateItem
import mob.exchange.tech.conn.ui.adapters.delagates.DelegateViewHolder
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.IndicatorChangeListener
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.Indicator
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

abstract class IndicatorViewHolder<T : DelegateItem>(view: View) : DelegateViewHolder<T>(view) {
    var changeListener: IndicatorChangeListener? = null
    var expandedView: View? = null
    var dividerView: View? = null

    /**
     * Reused across setDescription calls and cleared each time, so no new builder is created per
     * call.
     */
    private val descriptionSB = StringBuilder()
    /**
     * Copies of the bound item's active and selected flags, refreshed by fillTopView; the select
     * handlers in subclasses read viewIsSelected.
     */
    var viewIsActive = false
    var viewIsSelected = false

    abstract fun setListeners()

    abstract fun updateDescription()

    abstract fun selectButtonIsClicked()

    abstract fun selectIndicator()

    /**
     * Run this on each bind before any select handler fires, because those handlers depend on the
     * viewIsSelected value it stores.
     */
    fun <T : Indicator> fillTopView(item: T) {
        viewIsSelected = item.selected
        viewIsActive = item.active
        itemView.findViewById<TextView>(R.id.tv_title).text = item.title
        itemView.findViewById<TextView>(R.id.tv_title_full).text = item.titleFull
        itemView.findViewById<AppCompatImageView>(R.id.btn_select).isSelected = viewIsSelected
        // Pivot and rotation are set in a posted block because width and height are still zero
        // before layout; an active row shows the arrow turned 180 degrees.
        itemView.findViewById<AppCompatImageView>(R.id.iv_arrow).post {
            itemView.findViewById<AppCompatImageView>(R.id.iv_arrow).apply {
                pivotX = (width / 2).toFloat()
                pivotY = (height / 2).toFloat()
                rotation = if (viewIsActive) 180f else 0f
            }
        }
    }

    open fun showExpandedView(expanded: Boolean) {
        if (expanded) {
            visible(expandedView)
            gone(dividerView)
        } else {
            gone(expandedView)
            visible(dividerView)
        }
    }

    protected fun setDescription(values: Array<String>) {
        // Blank values are dropped first. For example, ["20", "", "2"] becomes [20, 2]; the loop
        // appends "20, ", then "2" and ")", giving "(20, 2)". If no values remain, the text is
        // cleared.
        val valuesList = values.toList().filter { !it.isBlank() }
        if (valuesList.isEmpty()) itemView.findViewById<TextView>(R.id.tv_description).text = ""
        else {
            descriptionSB.clear()
            descriptionSB.append("(")
            for (i in 0 until valuesList.size - 1) {
                descriptionSB.append("${valuesList[i]}, ")
            }
            descriptionSB.append(valuesList.last()).append(")")
            itemView.findViewById<TextView>(R.id.tv_description).text = descriptionSB.toString()
        }
    }

    inner class TextChangedListener(
        private val defValue: Int,
        private val listener: (Int) -> Unit
    ) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        /**
         * An empty field reports defValue. Text that is not a valid Int, such as "-" or an
         * overflowing number, is ignored, and neither the listener nor updateDescription runs.
         */
        override fun afterTextChanged(text: Editable?) {
            (if (text.toString().isEmpty()) defValue else text.toString().toIntOrNull())?.let {
                listener(it)
                updateDescription()
            }
        }
    }

    /**
     * Forwards only the chosen position; when the selection is cleared, nothing is reported.
     */
    class SpinnerPositionChangeListener(private val listener: (Int) -> Unit) : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
            listener(position)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    /**
     * JvmName keeps this wrapper from clashing on the JVM with the extension below, which compiles
     * to the same (EditText, Integer) signature.
     */
    @JvmName("setValueOf")
    protected fun setValue(editText: EditText, value: Int?) = editText.setValue(value)

    protected fun EditText.setValue(value: Int?) {
        // A null value empties the field, and the cursor is then moved to the end of the new text.
        val stringValue = value?.toString() ?: ""

        setText(stringValue)
        setSelection(text?.length ?: 0)
    }
}
