/*
 * Models the three display states of a leverage dialog field: formatted text, unlimited, or
 * nothing shown.
 */
package mob.exchange.tech.conn.ui.fragments.trades.futures.leverage

sealed class LeverageDialogField()
{

    class Value(val text: String) : LeverageDialogField()
    object Unlimited : LeverageDialogField()
    object Empty : LeverageDialogField()

    fun isEmpty(): Boolean = this is Empty

}
