/*
 * Base for buy and sell screens that report order outcomes in a custom snackbar. showSuccessOrder
 * and showErrorOrder build a localized message and colour its side-and-type phrase with the
 * positive colour for buy or the negative colour for sell. They then pass it to showSnackBar,
 * which replaces the snackbar's default content with the snackbar layout. On success, the status
 * button dismisses the bar and calls the subclass's openActiveOrders, asking for the positions
 * view for market-style orders.
 */
package mob.exchange.tech.conn.ui.fragments.trades.buy_sell

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.google.android.material.snackbar.Snackbar
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order
import mob.exchange.tech.conn.domain.models.order.PlaceOrderError
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.invisible
import mob.exchange.tech.conn.utils.extensions.visible

abstract class BuySellFragment(@LayoutRes containerId: Int) : BaseFragmentNavigation(containerId) {

    /**
     * showSnackBar passes true for MARKET and STOP_MARKET orders and false for limit types or when
     * no order was given.
     */
    abstract fun openActiveOrders(forPosition: Boolean = false)

    protected fun showSuccessOrder(order: Order, placedOrderCurrency: String) {
        // Any side other than BUY is labelled and coloured as a sell.
        val sideResult = if (order.side == Order.Side.BUY) getString(R.string.buy)
            else getString(R.string.sell)
        val typeResult = when (order.type) {
            Order.Type.MARKET -> R.string.market_order_result
            Order.Type.LIMIT -> R.string.limit_order_result
            Order.Type.STOP_MARKET -> R.string.stop_market_order_result
            Order.Type.STOP_LIMIT -> R.string.stop_limit_order_result
            else -> null
        }
        // For a type outside the four handled, typeResult is null and the template writes the text
        // "null" after the side label.
        val text = "$sideResult ${typeResult?.let { getString(it) }}"
        // The quantity argument puts the currency before the amount, such as "BTC 0.5" when
        // Formatter.amount returns "0.5".
        val message = getString(
            R.string.order_was_places,
            text,
            "$placedOrderCurrency ${Formatter.amount(order.quantity)}")
        val spannable = SpannableString(message)
        val color = if (order.side == Order.Side.BUY) R.color.positive else R.color.negative
        // Relies on the formatted message containing text verbatim. indexOf takes the first match,
        // and the span covers exactly that phrase.
        val start = spannable.indexOf(text)
        val end = start + text.length
        spannable.setSpan(ForegroundColorSpan(requireContext().color(color)), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        showSnackBar(spannable, true, order)
    }

    protected fun showErrorOrder(placeOrderError: PlaceOrderError) {
        // A forbidden action shows the key alert instead and returns before any snackbar is built.
        if (placeOrderError.error == PlaceOrderError.Error.ACTION_IS_FORBIDDEN) {
            SharedActions.showKeyAlert(requireContext(), R.string.locked_exchange_key, false)
            return
        }
        val side = placeOrderError.side
        val type = placeOrderError.type
        val sideResult = if (side == Order.Side.BUY) getString(R.string.buy)
        else getString(R.string.sell)
        // This when has no else branch, so getString below always receives a resource id, unlike
        // the nullable result in showSuccessOrder.
        val typeResult = when (type) {
            Order.Type.MARKET -> R.string.market_order_result
            Order.Type.LIMIT -> R.string.limit_order_result
            Order.Type.STOP_MARKET -> R.string.stop_market_order_result
            Order.Type.STOP_LIMIT -> R.string.stop_limit_order_result
        }
        val text = "$sideResult ${getString(typeResult)}"
        // The three empty-field errors reuse one template filled with the field's name.
        // ACTION_IS_FORBIDDEN never gets here, and any unlisted error falls back to the generic
        // message.
        val errorDescription = when (placeOrderError.error) {
            PlaceOrderError.Error.AUTHORIZATION -> getString(R.string.check_api_key)
            PlaceOrderError.Error.PRICE -> getString(R.string.price_not_a_valid)
            PlaceOrderError.Error.PRICE_IS_EMPTY -> getString(R.string.empty_field_trading, getString(R.string.price))
            PlaceOrderError.Error.AMOUNT -> getString(R.string.amount_not_a_valid)
            PlaceOrderError.Error.AMOUNT_IS_EMPTY -> getString(R.string.empty_field_trading, getString(R.string.amount))
            PlaceOrderError.Error.STOP_PRICE -> getString(R.string.stop_price_not_a_valid)
            PlaceOrderError.Error.STOP_PRICE_IS_EMPTY -> getString(R.string.empty_field_trading, getString(R.string.stop_price))
            PlaceOrderError.Error.INSUFFICIENT_FUNDS -> getString(R.string.insufficient_funds)
            PlaceOrderError.Error.LIMIT_EXCEEDED -> getString(R.string.limit_exceeded)
            else -> getString(R.string.something_went_wrong)
        }
        val message = getString(R.string.order_was_rejected, text, errorDescription)
        val spannable = SpannableString(message)
        val color = if (side == Order.Side.BUY) R.color.positive else R.color.negative
        val start = spannable.indexOf(text)
        val end = start + text.length
        spannable.setSpan(ForegroundColorSpan(requireContext().color(color)), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        showSnackBar(spannable, false)
    }

    protected fun showSnackBar(text: SpannableString, isSuccess: Boolean, order: Order? = null) {
        // Shows for 3000 ms. The empty text is fine because the default content views are removed
        // below.
        val snackbar = Snackbar.make(requireView(), "", 3000)
        val snackBarLayout = snackbar.view as Snackbar.SnackbarLayout
        // Clearing the padding and all child views lets the inflated layout fill the bar on its
        // own.
        snackBarLayout.setPadding(0, 0, 0, 0)
        snackBarLayout.removeAllViews()
        // Inflated with no parent, so it is attached to the bar only by addView below.
        val view = LayoutInflater.from(snackBarLayout.context).inflate(R.layout.snackbar, null)

        view.findViewById<TextView>(R.id.snackbar_text).text = text

        // The nullable lookup skips button setup entirely if the layout has no status button.
        view.findViewById<Button?>(R.id.btn_see_status)?.let { button ->
            if (isSuccess) {
                button.visible()
                button.setOnClickListener {
                    // The bar is dismissed before navigating, so it does not linger over the
                    // active-orders screen.
                    snackbar.dismiss()
                    order?.let {
                        when(it.type) {
                            Order.Type.MARKET, Order.Type.STOP_MARKET ->
                                openActiveOrders(true)
                            Order.Type.LIMIT, Order.Type.STOP_LIMIT ->
                                openActiveOrders(false)
                            else -> {}
                        }
                    } ?: run {
                        // With no order, the limit-orders view is opened.
                        openActiveOrders(false)
                    }
                }
            } else {
                // invisible rather than gone, so the button keeps its space in the layout.
                button.invisible()
            }
        }

        snackBarLayout.addView(view)
        // Tapping anywhere on the bar dismisses it early.
        snackBarLayout.setOnClickListener { snackbar.dismiss() }
        snackbar.show()
    }
}
