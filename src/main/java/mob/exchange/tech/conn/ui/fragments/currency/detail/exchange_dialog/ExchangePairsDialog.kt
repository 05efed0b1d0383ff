/*
 * Shows a bottom sheet with a grid of a currency's top pairs, backed by ExchangePairsAdapter. Taps
 * on a pair or on the "more" button go to caller-set callbacks, and the sheet then hides. setItems
 * shows the "more" button only when the adapter's four-item cap hides some pairs. onCleared drops
 * both callbacks.
 */
package mob.exchange.tech.conn.ui.fragments.currency.detail.exchange_dialog

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.ExchangePair
import mob.exchange.tech.conn.ui.views.AutoSizeGridView
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

class ExchangePairsDialog(context: Context, currencyName: String) : BottomSheetDialog(context) {

    private val adapter = ExchangePairsAdapter(context)

    /**
     * The JvmName gives this setter its own JVM name, so it does not clash with the setter the
     * property below generates.
     */
    @JvmName("setOnPairClickFn") fun setOnPairClick(value: ((String, Boolean) -> Unit)?) { onPairClick = value }
    var onPairClick : ((String, Boolean) -> Unit)? = null
    @JvmName("setOnMorePairsClickFn") fun setOnMorePairsClick(value: (() -> Unit)?) { onMorePairsClick = value }
    var onMorePairsClick: (() -> Unit)? = null

    init {
        setContentView(R.layout.dialog_exchange_pairs)
        findViewById<TextView>(R.id.tvPairTitle)?.text = context.getString(R.string.top_24h_volume_pairs_with, currencyName)
        findViewById<AutoSizeGridView>(R.id.gridPairs)?.adapter = adapter
        // The tapped pair's symbol is passed with false. The sheet hides even when the item or its
        // symbol is null.
        findViewById<AutoSizeGridView>(R.id.gridPairs)?.setOnItemClickListener { parent, view, position, id ->
            adapter.getItem(position)?.pairSymbol?.let {
                onPairClick?.invoke(it, false)
            }
            hide()
        }
        findViewById<FrameLayout>(R.id.btnMorePairs)?.setOnClickListener {
            onMorePairsClick?.invoke()
            hide()
        }
    }

    fun setItems(items: List<ExchangePair>) {
        // The adapter shows at most four pairs, so five items give four cells plus the button, and
        // four give no button.
        if (items.size > 4) {
            findViewById<FrameLayout>(R.id.btnMorePairs)?.visible()
        } else {
            findViewById<FrameLayout>(R.id.btnMorePairs)?.gone()
        }
        adapter.setItems(items)
    }

    /**
     * After this, taps still hide the sheet but reach no callback.
     */
    fun onCleared() {
        onPairClick = null
        onMorePairsClick = null
    }
}
