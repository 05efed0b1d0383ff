/*
 * Binds a volume indicator item to its row and writes edits made in that row back into the item.
 * onBind fills the shared top view, the moving-average checkbox, the select icon and the length
 * field. It then sets the expanded state from item.active and rebuilds the description. The
 * listeners registered in setListeners change the item returned by getItem(), report it through
 * changeListener with adapterPosition and call selectIndicator(). The isBinding flag is shared
 * between onBind and the checkbox listener, so a value set during binding is not reported as a
 * user change.
 */
package mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.viewholders.bottom

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorBottomVolume
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.viewholders.IndicatorBottomViewHolder

class IndicatorBottomVolumeViewHolder(view: View) : IndicatorBottomViewHolder<IndicatorBottomVolume>(view) {

    /**
     * True only around the checkbox assignment in onBind. The checked-change listener reads it to
     * ignore that one assignment.
     */
    private var isBinding = false

    override fun onBind(item: IndicatorBottomVolume) {
        itemView.apply {
            fillTopView(item)
            isBinding = true
            findViewById<AppCompatCheckBox>(R.id.checkbox_ma).isChecked = item.maShow
            isBinding = false
            findViewById<AppCompatImageView>(R.id.btn_select).setImageResource(R.drawable.bg_radio_blue)
            findViewById<AppCompatEditText>(R.id.et_ma_length)?.let { it.setValue(item.length) }
            // The hint shows only while the field is empty, so a cleared field still displays 20.
            findViewById<AppCompatEditText>(R.id.et_ma_length)?.hint = "20"
        }
        showExpandedView(item.active)
        updateDescription()
    }

    override fun updateDescription() {
        val data = getItem() ?: return
        // Picks one of two string resources by maShow. For example, with maShow true and length
        // 20, the description arguments are the "shown" text and "20".
        val maShow = if (data.maShow) {
            itemView.context.getString(R.string.indicators_volume_description_ma_show)
        } else itemView.context.getString(R.string.indicators_volume_description_ma_hide)
        setDescription(arrayOf(maShow, data.length.toString()))
    }

    override fun setListeners() {
        itemView.apply {
            findViewById<AppCompatImageView>(R.id.btn_select).setOnClickListener {
                selectButtonIsClicked()

            }
            findViewById<AppCompatEditText>(R.id.et_ma_length).addTextChangedListener(
                TextChangedListener(defValue = 20) {
                    // Only edits in the focused field count. Text written by onBind's setValue, or
                    // by the reset handler while the field has no focus, is not taken as a user
                    // change.
                    if (findViewById<AppCompatEditText>(R.id.et_ma_length).isFocused) {
                        val data = getItem()
                        // Skipping an equal value means that retyping or restoring the same number
                        // does not report the length again.
                        if (data != null && data.length != it) {
                            data.length = it
                            changeListener?.indicatorIsUpdated(data, adapterPosition)
                            selectIndicator()
                        }
                    }
                }
            )
            findViewById<AppCompatCheckBox>(R.id.checkbox_ma).setOnCheckedChangeListener { _, isChecked ->
                val data = getItem()
                if (data != null && !isBinding) {
                    // Programmatic checkbox changes also reach here, such as the isChecked set by
                    // the reset handler; the one set in onBind is skipped while isBinding is set.
                    data.maShow = isChecked
                    changeListener?.indicatorIsUpdated(data, adapterPosition)
                    updateDescription()
                    selectIndicator()
                }
            }
            findViewById<TextView>(R.id.tv_set_to_default).setOnClickListener {
                val data = getItem()
                if (data != null) {
                    data.setToDefault()
                    // Views are refreshed from the model after setToDefault, so the row shows the
                    // defaults before the update is reported and the description is rebuilt.
                    findViewById<AppCompatCheckBox>(R.id.checkbox_ma).isChecked = data.maShow
                    findViewById<AppCompatEditText>(R.id.et_ma_length).setText(data.length.toString())
                    changeListener?.indicatorIsUpdated(data, adapterPosition)
                    selectIndicator()
                    updateDescription()
                }
            }
        }
    }
}
