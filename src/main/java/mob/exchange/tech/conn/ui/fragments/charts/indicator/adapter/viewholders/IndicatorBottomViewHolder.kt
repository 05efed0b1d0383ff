/*
 * Routes the select actions of bottom-list rows to the listener's bottom callback, so a row can be
 * selected from its button but not deselected.
 */
package mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.viewholders

import android.view.View

import androidx.appcompat.widget.AppCompatImageView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.adapters.delagates.DelegateItem

abstract class IndicatorBottomViewHolder<T : DelegateItem>(view: View): IndicatorViewHolder<T>(view) {

    override fun selectButtonIsClicked() {
        // Clicking a row that is already selected only marks the button as selected again, so a
        // bottom row cannot be turned off from its own button.
        if (!viewIsSelected) changeListener?.bottomIndicatorIsSelected(adapterPosition, !viewIsSelected)
        else itemView.findViewById<AppCompatImageView>(R.id.btn_select).isSelected = true
    }

    override fun selectIndicator() {
        // The callback is posted, so it runs on a later pass of the main loop rather than during
        // the current call.
        if (!viewIsSelected) itemView.post {
            changeListener?.bottomIndicatorIsSelected(adapterPosition, !viewIsSelected)
        }
    }
}
