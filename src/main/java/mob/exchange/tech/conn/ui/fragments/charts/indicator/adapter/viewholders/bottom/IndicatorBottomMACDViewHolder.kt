/*
 * Binds one IndicatorBottomMACD row of the bottom indicator list. onBind copies the item's three
 * lengths and its source type into the edit fields and the source spinner, then sets the expanded
 * state. setListeners wires the button, fields, spinner and reset link back to the same item. Each
 * accepted change mutates the bound item in place. It then reports the item with its adapter
 * position to changeListener and calls selectIndicator, so the holder and its listener share that
 * one model object.
 */
package mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.viewholders.bottom

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.fragments.charts.indicator.SourceType
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.SpinnerSourceAdapter
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorBottomMACD
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.viewholders.IndicatorBottomViewHolder
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.viewholders.IndicatorViewHolder

class IndicatorBottomMACDViewHolder(view: View) : IndicatorBottomViewHolder<IndicatorBottomMACD>(view) {

    /**
     * Built once per holder from SourceType.getSources; setListeners attaches it to the spinner,
     * and the spinner listener records the chosen position in it.
     */
    private val spinnerAdapter = SpinnerSourceAdapter(SourceType.getSources(itemView.context))

    override fun onBind(item: IndicatorBottomMACD) {
        fillTopView(item)
        itemView.findViewById<AppCompatImageView>(R.id.btn_select).setImageResource(R.drawable.bg_radio_blue)
        // If this selection fires the spinner listener, the listener finds the item already has
        // that source type and sends no update.
        itemView.findViewById<Spinner>(R.id.spinner_source).setSelection(SourceType.getTypeIndex(item.sourceType))
        itemView.findViewById<AppCompatEditText>(R.id.et_length_fast)?.run { setValue(this, item.lengthFast) }
        // Each hint matches the number passed to that field's TextChangedListener in setListeners.
        itemView.findViewById<AppCompatEditText>(R.id.et_length_fast)?.run { hint = "12" }
        itemView.findViewById<AppCompatEditText>(R.id.et_length_slow)?.run { setValue(this, item.lengthSlow) }
        itemView.findViewById<AppCompatEditText>(R.id.et_length_slow)?.run { hint = "26" }
        itemView.findViewById<AppCompatEditText>(R.id.et_length_signal)?.run { setValue(this, item.lengthSignal) }
        itemView.findViewById<AppCompatEditText>(R.id.et_length_signal)?.run { hint = "9" }
        showExpandedView(item.active)
        updateDescription()
    }

    /**
     * The values go to setDescription in the order fast length, slow length, source title, signal
     * length. The safe call makes this a no-op before any item is bound.
     */
    override fun updateDescription() {
        item?.run {
            setDescription(arrayOf(
                lengthFast.toString(),
                lengthSlow.toString(),
                SourceType.getTitle(itemView.context, sourceType),
                lengthSignal.toString()))
        }
    }

    override fun setListeners() {
        itemView.findViewById<AppCompatImageView>(R.id.btn_select).setOnClickListener {
            selectButtonIsClicked()
        }
        itemView.findViewById<AppCompatEditText>(R.id.et_length_fast).addTextChangedListener(TextChangedListener(12) {
            // The focus check limits updates to edits made while the field has focus, so text
            // written into an unfocused field, as in onBind, leaves the model alone. A value of 0
            // is ignored.
            if (itemView.findViewById<AppCompatEditText>(R.id.et_length_fast).isFocused && it != 0) {
                item?.run {
                    // An unchanged value is skipped, so retyping the same number sends no update.
                    if (lengthFast != it) {
                        lengthFast = it
                        changeListener?.indicatorIsUpdated(this, adapterPosition)
                        selectIndicator()
                    }
                }
            }
        })
        itemView.findViewById<AppCompatEditText>(R.id.et_length_slow).addTextChangedListener(TextChangedListener(26) {
            if (itemView.findViewById<AppCompatEditText>(R.id.et_length_slow).isFocused && it != 0) {
                item?.run {
                    if (lengthSlow != it) {
                        lengthSlow = it
                        changeListener?.indicatorIsUpdated(this, adapterPosition)
                        selectIndicator()
                    }
                }
            }
        })
        itemView.findViewById<AppCompatEditText>(R.id.et_length_signal).addTextChangedListener(TextChangedListener(9) {
            if (itemView.findViewById<AppCompatEditText>(R.id.et_length_signal).isFocused && it != 0) {
                item?.run {
                    if (lengthSignal != it) {
                        lengthSignal = it
                        changeListener?.indicatorIsUpdated(this, adapterPosition)
                        selectIndicator()
                    }
                }
            }
        })
        itemView.findViewById<Spinner>(R.id.spinner_source).adapter = spinnerAdapter
        itemView.findViewById<Spinner>(R.id.spinner_source).onItemSelectedListener = IndicatorViewHolder.SpinnerPositionChangeListener { position ->
            spinnerAdapter.selectedPosition = position
            // The spinner holds titles, so the selected title is mapped back to a SourceType
            // before comparing.
            val sourceType = SourceType.getType(itemView.context, spinnerAdapter.getItem(position) as String)
            item?.run {
                // Only a real change of source is written, reported and reflected in the
                // description.
                if (this.sourceType != sourceType) {
                    this.sourceType = SourceType.getType(itemView.context, spinnerAdapter.getItem(position) as String)
                    changeListener?.indicatorIsUpdated(this, adapterPosition)
                    selectIndicator()
                    updateDescription()
                }
            }
        }
        itemView.findViewById<TextView>(R.id.tv_set_to_default).setOnClickListener {
            item?.run {
                // setToDefault runs first so the fields and spinner below are refilled from the
                // reset values rather than the old ones.
                setToDefault()
                itemView.findViewById<AppCompatEditText>(R.id.et_length_fast).setText(lengthFast.toString())
                itemView.findViewById<AppCompatEditText>(R.id.et_length_slow).setText(lengthSlow.toString())
                itemView.findViewById<AppCompatEditText>(R.id.et_length_signal).setText(lengthSignal.toString())
                itemView.findViewById<Spinner>(R.id.spinner_source).setSelection(SourceType.getTypeIndex(sourceType))
                // The listener is notified only after every field shows the defaults.
                changeListener?.indicatorIsUpdated(this, adapterPosition)
                selectIndicator()
                updateDescription()
            }
        }
    }
}
