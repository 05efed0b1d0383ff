/*
 * Lists the price sources an indicator can read and maps each one to a display title from a string
 * array resource by position. Titles and constants are matched by index, so the array order must
 * follow the constant order. The companion caches both arrays and fills them lazily on first use.
 */
package mob.exchange.tech.conn.ui.fragments.charts.indicator

import android.content.Context
import mob.exchange.tech.conn.R

enum class SourceType {
    OPEN,
    HIGH,
    LOW,
    CLOSE,
    HL2,
    HLC3,
    OHLC4;

    companion object {
        private var sources: Array<String>? = null
        private var allValues: Array<SourceType>? = null
        private val entries get() = values().asList()

        fun getSources(context: Context): Array<String> {
            // Reloads the array on every call and replaces the cache, so later lookups use these
            // strings.
            sources = context.resources.getStringArray(R.array.indicators_source_items)

            return sources!!
        }

        fun getTitle(context: Context, type: SourceType): String {
            if (allValues == null) {
                allValues = entries.toTypedArray()
            }
            if (sources == null) {
                sources = getSources(context)
            }
            // The type's position picks the title: HL2 is at index 4, so it maps to the fifth
            // string.
            val index = allValues?.indexOf(type) ?: 0
            return if (index != -1) sources?.get(index) ?: "" else ""
        }

        fun getTypeIndex(type: SourceType): Int {
            if (allValues == null) {
                allValues = entries.toTypedArray()
            }

            return allValues?.indexOf(type) ?: 0
        }

        fun getType(context: Context, title: String): SourceType {
            if (allValues == null) {
                allValues = entries.toTypedArray()
            }
            if (sources == null) {
                sources = getSources(context)
            }
            // A title that is not in the array maps to OPEN, the first constant.
            val index = sources?.indexOf(title) ?: 0
            return if (index != -1) allValues?.get(index) ?: OPEN else OPEN
        }
    }
}
