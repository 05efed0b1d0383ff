/*
 * Shows a currency's transaction history as RecyclerView rows. setHistory replaces the adapter's
 * own list and redraws every row. onCreateViewHolder inflates item_currency_history_detail, and
 * each ViewHolder looks up its four TextViews once. In bind, the ViewHolder turns one
 * CurrencyTransactionHistory into an amount, a date, a direction label and a status label with a
 * coloured icon. The adapter keeps no selection or per-row state.
 */
package mob.exchange.tech.conn.ui.fragments.currency.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.CurrencyTransactionHistory
import mob.exchange.tech.conn.domain.models.TransactionStatus
import mob.exchange.tech.conn.utils.Formatter

class CurrencyHistoryDetailAdapter :
    RecyclerView.Adapter<CurrencyHistoryDetailAdapter.ViewHolder>() {

    private val history = mutableListOf<CurrencyTransactionHistory>()

    /**
     * The views are found once, as default constructor arguments, so binding a recycled row does
     * no further lookups.
     */
    class ViewHolder(
        view: View,
        private val amount: TextView = view.findViewById(R.id.tvAmount),
        private val time: TextView = view.findViewById(R.id.tvTime),
        private val side: TextView = view.findViewById(R.id.tvSide),
        private val status: TextView = view.findViewById(R.id.tvStatus)
    ) : RecyclerView.ViewHolder(view) {
        fun bind(history: CurrencyTransactionHistory) {
            amount.text = Formatter.amount(history.amount)
            time.text = Formatter.standardDateFormat(history.createdAt)

            // Transfers are labelled by destination: a bank-to-spot subtype shows to_trading, and
            // spot-to-bank or derivatives-to-bank shows to_main. Other kinds are withdraw, deposit
            // or convert, with convert split by chain-switch direction. Anything unmatched at any
            // level falls back to undefined.
            side.setText(
                if (history.isTransfer()) {
                    when {
                        history.subtype.isSpotToBank || history.subtype.isDerivativesToBank -> R.string.to_main
                        history.subtype.isBankToSpot -> R.string.to_trading
                        history.subtype.isBankToDerivatives -> R.string.to_derivatives
                        else -> R.string.undefined
                    }
                } else {
                    when {
                        history.isWithdraw() -> R.string.withdraw
                        history.isDeposit() -> R.string.deposit
                        history.isConvert() -> {
                            when {
                                history.subtype.isChainSwitchFrom -> R.string.convert_from
                                history.subtype.isChainSwitchTo -> R.string.convert_to
                                else -> R.string.undefined
                            }
                        }
                        else -> R.string.undefined
                    }
                }
            )

            status.setText(
                when (history.status) {
                    TransactionStatus.SUCCESS -> R.string.confirmed
                    TransactionStatus.FAILED -> R.string.failed
                    TransactionStatus.PENDING -> R.string.unconfirmed
                    else -> R.string.unknown
                }
            )

            // Only SUCCESS and FAILED get their own icons; PENDING and every other status share
            // the yellow one, while the text above still tells PENDING apart from unknown.
            val statusIcon = when (history.status) {
                TransactionStatus.SUCCESS -> {
                    R.drawable.rd_trans_status_positive
                }
                TransactionStatus.FAILED -> {
                    R.drawable.rd_trans_status_negative
                }
                else -> {
                    R.drawable.rd_trans_status_yellow
                }
            }

            // Zero means no drawable, so the icon appears only on the right side of the status
            // text.
            status.setCompoundDrawablesWithIntrinsicBounds(0, 0, statusIcon, 0)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_currency_history_detail, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int = history.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(history[position])
    }

    /**
     * The incoming items are copied into the adapter's own list, so later changes to the caller's
     * list do not affect the rows; an empty list leaves zero rows. notifyDataSetChanged rebinds
     * every row because no diff is computed.
     */
    fun setHistory(newHistory: List<CurrencyTransactionHistory>) {
        history.clear()
        history.addAll(newHistory)
        notifyDataSetChanged()
    }
}
