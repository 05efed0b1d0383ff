/*
 * Binds one IndicatorBottomRSI row, which has a single length field. onBind fills that field and
 * sets the expanded state. setListeners writes typed values and resets back into the bound item,
 * reports the item to changeListener with its adapter position, and selects the indicator.
 */
package mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.viewholders.bottom

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorBottomRSI
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.viewholders.IndicatorBottomViewHolder

class IndicatorBottomRSIViewHolder(view: View) : IndicatorBottomViewHolder<IndicatorBottomRSI>(view) {

    override fun onBind(item: IndicatorBottomRSI) {
        fillTopView(item)
        itemView.findViewById<AppCompatImageView>(R.id.btn_select).setImageResource(R.drawable.bg_radio_blue)
        itemView.findViewById<AppCompatEditText>(R.id.et_length_fast)?.run { setValue(this, item.lengthFast) }
        // The hint matches the number passed to this field's TextChangedListener below.
        itemView.findViewById<AppCompatEditText>(R.id.et_length_fast)?.run { hint = "9" }
        showExpandedView(item.active)
        updateDescription()
    }

    override fun updateDescription() {
        item?.run {
            // The description has a single value, the current length.
            setDescription(arrayOf(lengthFast.toString()))
        }
    }

    override fun setListeners() {
        itemView.findViewById<AppCompatImageView>(R.id.btn_select).setOnClickListener {
            selectButtonIsClicked()
        }
        itemView.findViewById<AppCompatEditText>(R.id.et_length_fast).addTextChangedListener(TextChangedListener(9) {
            // Only edits made while the field has focus and that give a nonzero value reach the
            // model, so text set during onBind does not echo back as an update.
            if (itemView.findViewById<AppCompatEditText>(R.id.et_length_fast).isFocused && it != 0) {
                item?.run {
                    // Reporting happens only when the value differs, which avoids duplicate
                    // updates.
                    if (lengthFast != it) {
                        lengthFast = it
                        changeListener?.indicatorIsUpdated(this, adapterPosition)
                        selectIndicator()
                    }
                }
            }
        })
        itemView.findViewById<TextView>(R.id.tv_set_to_default).setOnClickListener {
            item?.run {
                // The model is reset before the field is rewritten, so the field shows the default
                // length.
                setToDefault()
                itemView.findViewById<AppCompatEditText>(R.id.et_length_fast).setText(lengthFast.toString())
                changeListener?.indicatorIsUpdated(this, adapterPosition)
                selectIndicator()
                updateDescription()
            }
        }
    }
}
