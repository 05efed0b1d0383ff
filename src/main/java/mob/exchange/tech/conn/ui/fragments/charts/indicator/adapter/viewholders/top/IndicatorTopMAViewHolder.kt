/*
 * Binds an IndicatorTopMA model to an expandable row with a length field, an offset field and a
 * source spinner, and writes user edits back into that model. onBind copies the item's values into
 * the widgets and refreshes the summary text. setListeners wires each widget so that a real change
 * mutates the item, notifies changeListener with adapterPosition and calls selectIndicator. The
 * "set to default" action resets the item and pushes its values back into all three widgets.
 */
package mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.viewholders.top

import android.view.View
import android.widget.Spinner
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import android.widget.TextView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.fragments.charts.indicator.SourceType
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.SpinnerSourceAdapter
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorTopMA
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.viewholders.IndicatorTopViewHolder
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.viewholders.IndicatorViewHolder

class IndicatorTopMAViewHolder(view: View) : IndicatorTopViewHolder<IndicatorTopMA>(view) {

    /**
     * Built once per holder in init from the context's source list and reused across binds; its
     * selectedPosition is updated whenever the spinner reports a choice.
     */
    private val spinnerAdapter: SpinnerSourceAdapter

    init {
        val sources = SourceType.getSources(itemView.context)
        spinnerAdapter = SpinnerSourceAdapter(sources)
    }

    override fun onBind(item: IndicatorTopMA) {
        fillTopView(item)
        itemView.findViewById<Spinner>(R.id.spinner_source).setSelection(SourceType.getTypeIndex(item.sourceType))
        itemView.findViewById<AppCompatImageView>(R.id.btn_select).setImageResource(R.drawable.bg_checkbox_dark)
        itemView.findViewById<AppCompatEditText>(R.id.et_length)?.setValue(item.length)
        // The hints 9 and 0 match the numbers passed to the length and offset TextChangedListeners
        // below.
        itemView.findViewById<AppCompatEditText>(R.id.et_length)?.hint = 9.toString()
        itemView.findViewById<AppCompatEditText>(R.id.et_offset)?.setValue(item.offset)
        itemView.findViewById<AppCompatEditText>(R.id.et_offset)?.hint = 0.toString()
        showExpandedView(item.active)
        updateDescription()
    }

    override fun updateDescription() {
        item?.let {
            // Argument order is length, source title, offset; for example, length 9 and offset 0
            // give "9", the source title, then "0".
            setDescription(arrayOf(
                it.length.toString(), SourceType.getTitle(itemView.context, it.sourceType),
                it.offset.toString()
            ))
        }
    }

    override fun setListeners() {
        itemView.findViewById<AppCompatImageView>(R.id.btn_select).setOnClickListener({ selectButtonIsClicked() })

        itemView.findViewById<AppCompatEditText>(R.id.et_length).addTextChangedListener(TextChangedListener(9, { value ->
            if (itemView.findViewById<AppCompatEditText>(R.id.et_length).isFocused && value != 0) {
                item?.let {
                    // Notifies only when the value really differs, so repeated equal values cause
                    // no extra updates.
                    if (it.length != value) {
                        it.length = value
                        changeListener?.indicatorIsUpdated(it, adapterPosition)
                        selectIndicator()
                    }
                }
            }
        }))

        itemView.findViewById<AppCompatEditText>(R.id.et_offset).addTextChangedListener(TextChangedListener(0, { value ->
            if (!itemView.findViewById<AppCompatEditText>(R.id.et_offset).isFocused) return@TextChangedListener
            item?.let {
                if (it.offset != value) {
                    it.offset = value
                    changeListener?.indicatorIsUpdated(it, adapterPosition)
                    selectIndicator()
                }
            }
        }))

        itemView.findViewById<Spinner>(R.id.spinner_source).adapter = spinnerAdapter
        itemView.findViewById<Spinner>(R.id.spinner_source).onItemSelectedListener =
            IndicatorViewHolder.SpinnerPositionChangeListener({ value ->
                spinnerAdapter.selectedPosition = value
                // The type is resolved from the displayed title string, so getType must recognise
                // every title the adapter shows.
                val type = SourceType.getType(
                    itemView.context,
                    spinnerAdapter.getItem(value) as String
                )
                item?.let {
                    if (type != it.sourceType) {
                        it.sourceType = type
                        changeListener?.indicatorIsUpdated(it, adapterPosition)
                        // The source title is part of the summary, so it is refreshed here; the
                        // text listeners do not call updateDescription.
                        updateDescription()
                        selectIndicator()
                    }
                }
            })

        itemView.findViewById<TextView>(R.id.tv_set_to_default).setOnClickListener({
            item?.let {
                it.setToDefault()
                // Writes the defaults back into the widgets; the single notification and
                // reselection follow after all three are set.
                itemView.findViewById<AppCompatEditText>(R.id.et_length).setText(it.length.toString())
                itemView.findViewById<AppCompatEditText>(R.id.et_offset).setText(it.offset.toString())
                itemView.findViewById<Spinner>(R.id.spinner_source).setSelection(SourceType.getTypeIndex(it.sourceType))
                changeListener?.indicatorIsUpdated(it, adapterPosition)
                selectIndicator()
                updateDescription()
            }
        })
    }
}
