/*
 * Shared UI and session helpers: snackbars that are built inside a coroutine and dismissed after a
 * delay, browser launches from URL string resources, a logout confirmation dialog and session
 * teardown, and API-key alert dialogs. The key alerts share imageOnScreen: each one sets it to
 * true once its listeners are attached, and its close paths set it back to false. While it is
 * true, any call with withLattency true returns without showing anything. logout() clears the
 * socket managers, settings and caches, and emits the onLogout event last.
 */
package mob.exchange.tech.conn.utils

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.cache.trading.TradingData
import mob.exchange.tech.conn.data.network.sockets.datasource.public_.PublicSubscriptionManager
import mob.exchange.tech.conn.data.network.sockets.datasource.trading.TradingSubscriptionManager
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.domain.models.common.single_event.SingleEvent
import mob.exchange.tech.conn.utils.extensions.visible

object SharedActions {

    // Set while a key alert dialog is shown, so that alerts with latency are not stacked
    var imageOnScreen = false

    /**
     * LENGTH_INDEFINITE keeps the snackbar up until its "Ok" action dismisses it; the snackbar is
     * returned so the caller can dismiss it earlier.
     */
    fun showSnackbar(view: View, msg: String):Snackbar {
        val snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_INDEFINITE)
        snackbar.setAction("Ok") { snackbar.dismiss() }
        snackbar.show()
        return snackbar
    }

    fun showSnackbarInOrders(
        view: View,
        msg: Spanned,
        context: FragmentActivity,
        scope: CoroutineScope,
        showStatus: (() -> Unit)? = null
    ) {
        try {
            scope.launch {
                val snackbar = Snackbar
                    .make(view, msg, Snackbar.LENGTH_INDEFINITE)
                // The default snackbar content and padding are removed so the inflated custom
                // layout fills the whole bar; the cast requires Snackbar's standard layout.
                val snackBarView = snackbar.view as Snackbar.SnackbarLayout
                snackBarView.setPadding(0, 0, 0, 0)
                snackBarView.removeAllViews()
                val customView: View = LayoutInflater.from(context)
                    .inflate(R.layout.snackbar, null)
                val textView = customView
                    .findViewById<TextView>(R.id.snackbar_text)
                textView.text = msg
                val btnSeeStatus = customView
                    .findViewById<Button>(R.id.btn_see_status)
                // The lookup is null-safe, so a layout without this button is skipped. The button
                // is made visible only when showStatus is passed, but the click listener is
                // attached in every case and calls showStatus only if it is non-null.
                btnSeeStatus?.also {
                    showStatus?.also { _ ->
                        it.visible()
                    }
                    it.setOnClickListener { showStatus?.invoke() }
                }
                snackBarView.addView(customView)
                snackbar.show()
                // If the scope is cancelled during this wait, delay throws and dismiss is not
                // reached, so the indefinite snackbar stays until it is removed some other way.
                delay(3000)
                snackbar.dismiss()
            }
        }catch (e: Exception){ ErrorWrapper.onError(e) }
    }

    fun showCustomSnackbar(
        view: View,
        msg: String,
        context: FragmentActivity,
        delay: Long = 1500,
        backgroundColor: Int = R.color.backgroundDark,
        scope: CoroutineScope
    ) {
        try {
            scope.launch {
                val snackbar = Snackbar
                    .make(view, msg, Snackbar.LENGTH_INDEFINITE)
                val snackBarView = snackbar.view as Snackbar.SnackbarLayout
                snackBarView.setPadding(0, 0, 0, 0)
                snackBarView.removeAllViews()
                val customView: View = LayoutInflater.from(context)
                    .inflate(R.layout.snackbar, null)
                // backgroundColor is a color resource id, not a color value; it is resolved here.
                customView.setBackgroundColor(context.resources.getColor(backgroundColor))
                val textView = customView
                    .findViewById<TextView>(R.id.snackbar_text)
                textView.text = msg
                snackBarView.addView(customView)
                snackbar.show()
                // Any exception from delay is swallowed, cancellation included, so this snackbar
                // is dismissed even if the scope is cancelled mid-wait.
                try {
                    delay(delay)
                } catch (ignore: Exception) {
                }
                snackbar.dismiss()
            }
        } catch (e: Exception) {
            ErrorWrapper.onError(e)
        }
    }

    fun openSupportForm(context: Context){
        openURL(R.string.url_support_generated, context)
    }

    fun openFeesForm(context: Context){
        openURL(R.string.url_fees_and_limits_generated, context)
    }

    fun openKycUrl(context: Context) {
        openURL(R.string.url_external_kyc_generated, context)
    }

    fun openGuide(context: Context) {
        openURL(R.string.url_guide_futures, context)
    }

    /**
     * url is a string resource id; its resolved text is parsed as the Uri for an ACTION_VIEW
     * intent.
     */
    fun openURL(url: Int, context: Context) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(context.getString(url))
        context.startActivity(intent)
    }

    /**
     * logoutIsConfirmed runs only from the OK button, before the dialog closes. Cancel, the back
     * key or a touch outside the dialog close it without calling it.
     */
    fun logOut(
        activity: Activity,
        logoutIsConfirmed: () -> Unit){

        AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.logout_confirmation))
            .setTitle(R.string.log_out)
            .setPositiveButton("OK", DialogInterface.OnClickListener { dialogInterface, _ ->
                logoutIsConfirmed()
                dialogInterface.dismiss()
            })
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog!!.dismiss() }
            .setCancelable(true)
            .create()
            .show()
    }

    /**
     * The steps run in this order: both subscription managers log out, then settings are cleared,
     * caches emptied, trading data restored, the timer reset and the PIN cleared. onLogout is
     * emitted only after all of that.
     */
    fun logout(){
        PublicSubscriptionManager.logout()
        TradingSubscriptionManager.logout()
        Settings.logOut()
        RXCache.clear()
        TradingData.restore()
        Settings.resetStartTimerSeconds()
        Settings.setPin(null)
        RXCache.onLogout.value = SingleEvent(true)
    }

    /**
     * Exact symbol match against the cached active orders; an empty cache gives false.
     */
    fun hasActiveOrders(forSymbol: String): Boolean
        = RXCache.activeOrders.any { it.symbol == forSymbol }

    /**
     * Resolves the message resource to text and delegates to the String overload with the same
     * defaults, so both overloads behave alike.
     */
    fun showKeyAlert(
        context: Context,
        message: Int,
        withLattency: Boolean = true,
        alignment: Int? = null,
        btnText: String = context.resources.getString(R.string.manage_api_keys),
        btnUrl: Int = R.string.url_api_keys_generated
    ) {
        showKeyAlert(
            context = context,
            message = context.getString(message),
            withLattency = withLattency,
            alignment = alignment,
            btnText = btnText,
            btnUrl = btnUrl
        )
    }

    fun showKeyAlert(
        context: Context,
        message: String,
        withLattency: Boolean = true,
        alignment: Int? = null,
        btnText: String = context.resources.getString(R.string.manage_api_keys),
        btnUrl: Int = R.string.url_api_keys_generated
    ) {
        // withLattency false skips this guard, so a second alert can be stacked over one that is
        // already open.
        if (withLattency && imageOnScreen) return
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_api_settings, null, false)
        // The cancel listener resets the flag when the dialog is closed by the back key or an
        // outside touch; the button paths below reset it themselves.
        val dialog = AlertDialog.Builder(context)
            .setView(view)
            .setOnCancelListener { imageOnScreen = false }
            .show()
        // Views are looked up through the shown dialog's window, and every lookup is null-safe, so
        // a missing id is silently skipped.
        dialog?.window?.findViewById<TextView>(R.id.tw_alert)?.apply {
            text = message
            // alignment is a View text-alignment constant; null keeps the layout's own alignment.
            alignment?.also { textAlignment = alignment }
        }
        // The accept button opens btnUrl in the browser and then closes the dialog.
        dialog?.window?.findViewById<Button>(R.id.btn_accept_alert)?.also {
            it.setOnClickListener {
                openURL(btnUrl, context)
                dialog.dismiss()
                imageOnScreen = false
            }
        }
        dialog?.window?.findViewById<ImageButton>(R.id.btn_close_alert)?.apply {
            setOnClickListener {
                dialog.dismiss()
                imageOnScreen = false
            }
        }
        dialog?.window?.findViewById<TextView>(R.id.btn_text)?.apply {
            text = btnText
        }
        // The flag is set only after the dialog is shown and wired, so the early return above
        // applies from here on.
        imageOnScreen = true
    }

    /**
     * Like showKeyAlert, but the dialog cannot be cancelled, so only its two buttons close it.
     * Both buttons run afterFinishFragment first. Accept always opens the API keys URL, and the
     * button keeps the layout's own label.
     */
    fun showKeyAlertWithAction(context: Context, message: String, withLattency: Boolean = true, alignment: Int? = null,
        afterFinishFragment: () -> Unit){
        if(withLattency && imageOnScreen) return

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_api_settings,null, false)
        val dialog = AlertDialog.Builder(context)
            .setView(view)
            .setCancelable(false)
            .show()
        dialog?.window?.findViewById<TextView>(R.id.tw_alert)?.apply {
            text = message
            alignment?.also { textAlignment = alignment }
        }
        dialog?.window?.findViewById<Button>(R.id.btn_accept_alert)?.also {
            it.setOnClickListener {
                afterFinishFragment()
                openURL(R.string.url_api_keys_generated, context)
                dialog.dismiss()
                imageOnScreen = false
            }

        }
        dialog?.window?.findViewById<ImageButton>(R.id.btn_close_alert)
            ?.apply {
                setOnClickListener {
                    afterFinishFragment()
                    dialog.dismiss()
                    imageOnScreen = false
                }
            }
        // Set on every call that gets past the guard, as in showKeyAlert; only the two button
        // handlers clear it here.
        imageOnScreen = true
    }


}
