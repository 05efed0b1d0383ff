/*
 * Header of four sortable columns for the markets list. Each column is a SortItem that keeps its
 * own last direction. Tapping a column highlights it and hides the other arrows. It then either
 * flips that column's direction, if it was already selected, or restores the direction it last
 * had. After that the subscribed listener gets the column and the direction. setSort applies a
 * choice from code without notifying the listener. selectedSortType and selectedSortDirection hold
 * the current choice and are kept current by changeSelectedItem and the two rotation methods.
 */
package mob.exchange.tech.conn.ui.fragments.markets.sort

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.extensions.invisible
import mob.exchange.tech.conn.utils.extensions.visible

class SortView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * One entry for each SortEntity value, added in init; each starts descending.
     */
    private val sortItems = ArrayList<SortItem>()
    private var sortListener: MarketsSortListener? = null
    /**
     * Null until setSort or the first tap picks a column.
     */
    private var selectedSortType: SortEntity? = null
    private var selectedSortDirection: SortDirection? = null

    init {
        inflate(context, R.layout.layout_markets_sort, this)

        sortItems.add(
            SortItem(
                findViewById(R.id.container_name),
                findViewById(R.id.tv_name),
                findViewById(R.id.iv_name_arrow),
                SortEntity.NAME,
                SortDirection.DESC
            )
        )
        sortItems.add(
            SortItem(
                findViewById(R.id.container_vol),
                findViewById(R.id.tv_vol),
                findViewById(R.id.iv_vol_arrow),
                SortEntity.VOL,
                SortDirection.DESC
            )
        )
        sortItems.add(
            SortItem(
                findViewById(R.id.container_price),
                findViewById(R.id.tv_price),
                findViewById(R.id.iv_price_arrow),
                SortEntity.LAST_PRISE,
                SortDirection.DESC
            )
        )
        sortItems.add(
            SortItem(
                findViewById(R.id.container_change),
                findViewById(R.id.tv_change),
                findViewById(R.id.iv_change_arrow),
                SortEntity.CHANGE,
                SortDirection.DESC
            )
        )

        // The view handles the taps of every column itself; onClick tells them apart by container
        // id.
        for (item in sortItems) {
            item.container.setOnClickListener(this)
        }
    }

    /**
     * The arrow turns at once, without animation, and the listener isn't called, so a state set
     * from code isn't sent back out as a sort change.
     */
    fun setSort(sortType: SortEntity, sortDirection: SortDirection) {
        selectedSortType = sortType
        selectedSortDirection = sortDirection

        if (sortType != null && sortDirection != null) {
            for (item in sortItems) {
                if (item.sortType == sortType) {
                    item.sortDirection = sortDirection;
                }
            }
        }

        // selectedSortType is assigned above, so the same-column flag returned here is always true
        // and goes unused.
        val item = changeSelectedItem(selectedSortType!!)
        setArrowRotation(item.first)
    }

    fun subscribeToSortChanged(listener: MarketsSortListener) {
        this.sortListener = listener
    }

    fun unsubscribeFromSortChanged() {
        this.sortListener = null
    }

    /**
     * A tap on anything but the four containers leaves sort null and does nothing.
     */
    override fun onClick(v: View?) {
        var sort: SortEntity? = null
        when (v?.id) {
            R.id.container_name -> {
                sort = SortEntity.NAME
            }
            R.id.container_vol -> {
                sort = SortEntity.VOL
            }
            R.id.container_price -> {
                sort = SortEntity.LAST_PRISE
            }
            R.id.container_change -> {
                sort = SortEntity.CHANGE
            }
        }

        sort?.let {
            val find = changeSelectedItem(it)
            // Say volume is selected and descending: tapping volume again makes it ascending,
            // while tapping price shows price in whatever direction price had last.
            if (find.second) {
                changeArrowRotation(find.first)
            } else {
                setArrowRotation(find.first)
            }

            if (selectedSortType != null && selectedSortDirection != null) {
                sortListener?.sortIsChanged(selectedSortType!!, selectedSortDirection!!)
            }
        }
    }

    /**
     * Highlights the given column, hides the other arrows and records the column as selected. It
     * returns the column's item together with whether the column was already selected; that check
     * runs before selectedSortType is overwritten. The fallback to the first item is never used,
     * because every SortEntity has an item.
     */
    private fun changeSelectedItem(sortType: SortEntity): Pair<SortItem, Boolean> {
        var sortItem = sortItems[0]
        val sameType = sortType == selectedSortType
        for (item in sortItems) {
            if (item.sortType == sortType) {
                item.title.setTextColor(
                    ContextCompat.getColor(
                        context, R.color.primary
                    )
                )
                item.arrow.visible()
                sortItem = item
            } else {
                item.title.setTextColor(
                    ContextCompat.getColor(
                        context, R.color.textPrimary_50
                    )
                )
                item.arrow.invisible()
            }
        }
        selectedSortType = sortType
        return Pair(sortItem, sameType)
    }

    /**
     * Rotation 0 for descending and 180 for ascending, applied at once; it also copies the item's
     * direction into selectedSortDirection.
     */
    private fun setArrowRotation(sortItem: SortItem) {
        val angle =
            if (sortItem.sortDirection == SortDirection.ASC) 180f else 0f
        sortItem.arrow.rotation = angle
        selectedSortDirection = sortItem.sortDirection
    }

    /**
     * The flipped direction stays on the item, so coming back to this column later restores it.
     */
    private fun changeArrowRotation(sortItem: SortItem) {
        if (sortItem.sortDirection == SortDirection.ASC) {
            sortItem.sortDirection = SortDirection.DESC
            sortItem.arrow.animate().rotation(0f)
        } else {
            sortItem.sortDirection = SortDirection.ASC
            sortItem.arrow.animate().rotation(180f)
        }
        selectedSortDirection = sortItem.sortDirection
    }

    interface MarketsSortListener {
        fun sortIsChanged(sortEntity: SortEntity, sortDirection: SortDirection)
    }

    /**
     * Per-column state: the clickable container, the title and arrow views, the column's entity
     * and its last direction.
     */
    inner class SortItem(
        var container: LinearLayout,
        var title: TextView,
        var arrow: ImageView,
        var sortType: SortEntity,
        var sortDirection: SortDirection = SortDirection.DESC
    ) {

    }
}
