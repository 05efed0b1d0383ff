/*
 * Supplies spinner rows from a fixed string array. getView fills the closed spinner's label, and
 * getDropDownView fills each open-list row and shows a check icon only on the row equal to
 * selectedPosition. Nothing here updates selectedPosition, so the owner must set it for the mark
 * to move.
 */
package mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

class SpinnerSourceAdapter(
    private val sources: Array<String>
) : BaseAdapter() {

    /**
     * Starts at the first source; a value outside 0 until getCount() leaves every drop-down row
     * unmarked.
     */
    var selectedPosition = 0

    override fun getItem(position: Int): Any = sources[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int = sources.size

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, v: View?, parent: ViewGroup?): View {
        // Reuses the recycled view when one is given; parent is dereferenced only when inflating,
        // so a null parent together with a null v throws.
        val view = v ?: LayoutInflater.from(parent!!.context).inflate(
            R.layout.item_indicator_source,
            parent,
            false
        )

        view.findViewById<AppCompatTextView>(R.id.tv_source_main).text = sources[position]
        return view
    }

    override fun getDropDownView(position: Int, v: View?, parent: ViewGroup?): View {
        val view = v ?: LayoutInflater.from(parent!!.context).inflate(
            R.layout.item_indicator_source_dropdown,
            parent,
            false
        )

        view.findViewById<TextView>(R.id.tv_source).text = sources[position]

        // The icon is set on both branches because a recycled drop-down view may still show the
        // previous row's state.
        if (position == selectedPosition) {
            view.findViewById<AppCompatImageView>(R.id.iv_source_selected).visible()
        } else {
            view.findViewById<AppCompatImageView>(R.id.iv_source_selected).gone()
        }

        return view
    }
}
