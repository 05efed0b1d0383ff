/*
 * Sends the select actions of top-list rows to the listener's top callback. A click toggles by
 * passing the opposite of the current selected state, while selectIndicator only ever requests
 * selection.
 */
package mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.viewholders

import android.view.View

import mob.exchange.tech.conn.ui.adapters.delagates.DelegateItem

abstract class IndicatorTopViewHolder<T: DelegateItem>(view: View): IndicatorViewHolder<T>(view) {

    override fun selectButtonIsClicked() {
        changeListener?.topIndicatorIsSelected(adapterPosition, !viewIsSelected)
    }

    override fun selectIndicator() {
        if (!viewIsSelected) itemView.post {
            changeListener?.topIndicatorIsSelected(adapterPosition, !viewIsSelected)
        }
    }
}
