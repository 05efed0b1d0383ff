/*
 * Shows a centred dialog with a transparent background after a transfer. It lists at most four of
 * the currency's symbols, taken from RXCache and ordered by descending volume. Tapping a symbol or
 * the more-pairs button first dismisses the dialog and then calls the matching callback. Callers
 * assign the callbacks and call show(message, sum) so the text is filled in before display.
 */
package mob.exchange.tech.conn.ui.fragments.transfer

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.ui.adapters.GoToTradeFromTransferAdapter
import mob.exchange.tech.conn.ui.views.AutoSizeGridView
import mob.exchange.tech.conn.utils.extensions.gone

class TransferToTradingSuccessDialog(context: Context, currencyId: String) : Dialog(context) {

    /**
     * The JVM name is changed because the property below already generates a setToTrades method
     * with the same signature.
     */
    @JvmName("setToTradesFn") fun setToTrades(value: ((String) -> Unit)?) { toTrades = value }
    var toTrades: ((String) -> Unit)? = null

    @JvmName("setViewMorePairsFn") fun setViewMorePairs(value: (() -> Unit)?) { viewMorePairs = value }
    var viewMorePairs: (() -> Unit)? = null

    init {
        setContentView(R.layout.dialog_transfer_to_trading_success)
        findViewById<ImageView>(R.id.btn_close).setOnClickListener { dismiss() }
        findViewById<LinearLayout>(R.id.btn_view_more_pairs).setOnClickListener {
            dismiss()
            viewMorePairs?.invoke()
        }

        val adapter = GoToTradeFromTransferAdapter(context)
        findViewById<AutoSizeGridView>(R.id.gv_transfer_to_trading).adapter = adapter

        findViewById<AutoSizeGridView>(R.id.gv_transfer_to_trading).setOnItemClickListener { parent, view, position, id ->
            dismiss()
            // If there is no item at the position, or its symbol is null, the lambda returns after
            // dismissing and toTrades is not called.
            toTrades?.invoke(adapter.getItem(position)?.symbol ?: return@setOnItemClickListener)
        }

        val items = RXCache.getSymbolsDto(currencyId).sortedByDescending { it.volume }
        // Four is the number of symbols shown, so the button only stays visible when more exist;
        // for example, five symbols show four and keep the button.
        if (items.size <= 4) {
            findViewById<LinearLayout>(R.id.btn_view_more_pairs).gone()
        }
        adapter.clear()
        adapter.addAll(items.take(4))
        adapter.notifyDataSetChanged()

        // Transparent dialog background
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Center dialog
        window?.setGravity(Gravity.CENTER)

        // Falls back to the raw id when the cache has no currency or no short name for it.
        val currentCurrency = RXCache.getCurrency(currencyId)?.shortName ?: currencyId

        findViewById<TextView>(R.id.popular_pair_with_currency).text = context.getString(R.string.top_24h_volume_pairs_with, currentCurrency)
    }

    /**
     * Sets the sum and message views before Dialog.show, so a plain show() would leave them as the
     * layout defines them.
     */
    fun show(message: String, sum: String) {
        findViewById<TextView>(R.id.tv_transfer_summ).text = sum
        findViewById<TextView>(R.id.textView27).text = message
        super.show()
    }
}
