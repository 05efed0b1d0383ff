/*
 * Binds an IndicatorTopBB item to its row, showing its length and mult values in two number
 * fields, and writes edits of those fields back into the item. onBind fills the shared top view
 * and both fields, sets the expanded state from item.active and rebuilds the description from both
 * values. Each field listener and the reset handler changes the item returned by getItem(),
 * reports it through changeListener with adapterPosition and calls selectIndicator().
 */
package mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.viewholders.top

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorTopBB
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.viewholders.IndicatorTopViewHolder

class IndicatorTopBBViewHolder(view: View) : IndicatorTopViewHolder<IndicatorTopBB>(view) {

    override fun onBind(item: IndicatorTopBB) {
        itemView.apply {
            fillTopView(item)
            findViewById<AppCompatImageView>(R.id.btn_select).setImageResource(R.drawable.bg_checkbox_dark)
            findViewById<AppCompatEditText>(R.id.et_length)?.let { it.setValue(item.length) }
            // The hints show only while a field is empty, so cleared fields display 20 and 2.
            findViewById<AppCompatEditText>(R.id.et_length)?.hint = "20"
            findViewById<AppCompatEditText>(R.id.et_mult)?.let { it.setValue(item.mult) }
            findViewById<AppCompatEditText>(R.id.et_mult)?.hint = "2"
        }
        showExpandedView(item.active)
        updateDescription()
    }

    override fun updateDescription() {
        val data = getItem() ?: return
        // For example, length 20 and mult 2 give the arguments "20" and "2".
        setDescription(arrayOf(data.length.toString(), data.mult.toString()))
    }

    override fun setListeners() {
        itemView.apply {
            findViewById<AppCompatImageView>(R.id.btn_select).setOnClickListener {
                selectButtonIsClicked()
            }
            findViewById<AppCompatEditText>(R.id.et_length).addTextChangedListener(TextChangedListener(defValue = 20) {
                // A value of 0 is ignored for length, so the item keeps its previous length. The
                // focus check stops the setValue and setText calls from counting as edits.
                if (findViewById<AppCompatEditText>(R.id.et_length).isFocused && it != 0) {
                    val data = getItem()
                    if (data != null && data.length != it) {
                        data.length = it
                        changeListener?.indicatorIsUpdated(data, adapterPosition)
                        selectIndicator()
                    }
                }
            })
            findViewById<AppCompatEditText>(R.id.et_mult).addTextChangedListener(TextChangedListener(defValue = 2) {
                // Unlike length, mult has no zero check, so a 0 that reaches this lambda is stored
                // in the item.
                if (findViewById<AppCompatEditText>(R.id.et_mult).isFocused) {
                    val data = getItem()
                    if (data != null && data.mult != it) {
                        data.mult = it
                        changeListener?.indicatorIsUpdated(data, adapterPosition)
                        selectIndicator()
                    }
                }
            })
            findViewById<TextView>(R.id.tv_set_to_default).setOnClickListener {
                val data = getItem()
                if (data != null) {
                    data.setToDefault()
                    // If a field is focused during reset, this setText reaches its text listener.
                    // The value already equals the model's, so the listener reports nothing and
                    // only the call below reports the reset.
                    findViewById<AppCompatEditText>(R.id.et_length).setText(data.length.toString())
                    findViewById<AppCompatEditText>(R.id.et_mult).setText(data.mult.toString())
                    changeListener?.indicatorIsUpdated(data, adapterPosition)
                    selectIndicator()
                    updateDescription()
                }
            }
        }
    }
}
