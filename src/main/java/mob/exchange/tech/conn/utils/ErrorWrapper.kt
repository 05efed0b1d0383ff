/*
 * Turns throwables and server error text into log entries, toasts or snackbars for the app's
 * fragments. Extension functions on specific fragment types pick a message resource for each
 * screen. onWithdrawError, parseHttpException and parseAPIError read a Retrofit error body with
 * Gson into InternalError and branch on its message and description. Both toast helpers silently
 * drop text containing "429" or "too many request". onError skips offline and cancellation
 * exceptions before logging through Timber.
 */
package mob.exchange.tech.conn.utils

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Toast
import com.google.gson.Gson
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.common.TAG
import mob.exchange.tech.conn.ui.App
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.account.AccountFragment
import mob.exchange.tech.conn.ui.fragments.deposit.DepositFragment
import mob.exchange.tech.conn.ui.fragments.trades.exchange.main.ExchangeMainFragment
import mob.exchange.tech.conn.ui.fragments.withdraw.WithdrawFragment
import retrofit2.HttpException
import timber.log.Timber

object ErrorWrapper {

    /**
     * Joins the message and the stack trace into one log string, using a fixed text when there is
     * no localized message.
     */
    val onErrorWrapper: (Throwable) -> String = {
        (it.localizedMessage ?: "Something went wrong in RxJava Chain") + " " + (it.stackTrace ?: "empty stacktrace")
    }

    @SuppressLint("ShowToast")
    fun BaseFragmentNavigation.toast(msg: String) {
        // Toasts are posted to the UI thread, and nothing happens when the fragment has no
        // activity.
        activity?.runOnUiThread {
            if (context != null) {
                // rate-limit errors are not shown to the user
                if (msg.contains("429") || msg.contains("too many request")) return@runOnUiThread
                Toast.makeText(context!!, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    @SuppressLint("ShowToast")
    fun BaseFragmentNavigation.onApiError(err: String?) {
        toast(err ?: getString(R.string.something_wrong_try_later))
    }

    /**
     * Only the exact text "Quantity not a valid number" reaches the user, as a translated string;
     * every other text is only logged under the error tag.
     */
    fun ExchangeMainFragment.wrapError(err: String) {
        if (err == "Quantity not a valid number")
            toast(getString(R.string.amount_not_a_valid))
        else {
            Timber.tag(TAG.ERROR.tag).e(err)
        }
    }

    /**
     * Null, offline (unknown host, timeout, refused connection) and cancellation errors are
     * dropped; errorTag is attached as the log message only when it is non-empty.
     */
    fun onError(e: Throwable?, errorTag: String = "") {
        if (e != null) {
            if (!isOffline(e) && !isCancel(e)) {
                if (errorTag.isEmpty())
                    Timber.e(e)
                else
                    Timber.e(e, errorTag)
            }
        }
    }


    fun DepositFragment.onDepositError(err: Throwable?) {
        // err is ignored, so the same deposit error text is always shown.
        toast(getString(R.string.get_deposit_err))
    }

    fun WithdrawFragment.onWithdrawError(err: String?) {
        toast(err ?: getString(R.string.transaction_prohibited))
    }

    fun WithdrawFragment.onWithdrawError(
        t: HttpException,
        onAccessKeyError: () -> Unit
    ) {
        // string() consumes the response body, so it can be read only once; with no body the
        // method returns and shows nothing.
        val errorJsonString = t.response()?.errorBody()?.string() ?: return
        val err = try {
            Gson().fromJson(errorJsonString, InternalError::class.java)
        } catch (_: Exception) {
            // Malformed JSON becomes null, which leads to the generic snackbar below.
            null
        }
        if (err?.error?.message == null) {
            // If the fragment has no view, nothing is shown.
            SharedActions.showSnackbar(view ?: return, getString(R.string.something_wrong_try_later))
            return
        }
        // && binds tighter than ||, so this matches either the exact key message or any message
        // containing both "403" and "forbidden" in any case, such as "403 FORBIDDEN".
        if (err.error.message == "Action is forbidden for this API key"
            || err.error.message.contains("403")
            && err.error.message.contains("forbidden", true)
        ) {
            onAccessKeyError()
            return
        }
        SharedActions.showSnackbar(
            view ?: return,
            when {
                // The description is checked first, so an invalid amount wins even when the
                // message is "Validation error".
                err.error.description == "Amount is not a valid number or not set" -> {
                    getString(R.string.amount_not_a_valid)
                }
                err.error.message == "Validation error" -> {
                    // A blank description shows the empty payment id text; otherwise the server's
                    // description is shown verbatim.
                    if (err.error.description.isNullOrBlank()) {
                        getString(R.string.empty_payment_id)
                    } else {
                        err.error.description
                    }
                }
                err.error.message == "Insufficient funds" -> {
                    getString(R.string.insufficient_funds)
                }
                else -> {
                    getString(R.string.something_wrong_try_later)
                }
            }
        )
    }

    fun AccountFragment.onAccountError(err: String?) {
        // The match is case-sensitive; other texts are shown as they are, and null falls back to
        // the generic message.
        if (err != null && err.contains("403 Forbidden"))
            toast(getString(R.string.balance_forbidden))
        else
            toast(err ?: getString(R.string.something_wrong_try_later))
    }

    @SuppressLint("ShowToast")
    fun onBalanceError(context: Context, err: String?) {
        if (err != null && err.contains("403 Forbidden"))
            errToast(context, context.getString(R.string.balance_forbidden))
        else
            errToast(context, err)
    }

    @SuppressLint("ShowToast")
    fun errToast(context: Context, err: String?) {
        // A null err is treated as empty here, so it passes the rate-limit check and shows the
        // generic message.
        if ((err ?: "").contains("429") || (err ?: "").contains("too many request")) return
        Toast.makeText(
            context,
            err ?: context.getString(R.string.something_wrong_try_later),
            Toast.LENGTH_SHORT
        ).show()
    }

    fun onErrorConsumer(t: Throwable) {
        // Logged at debug level, even though the tag is the error tag.
        Timber.tag(TAG.ERROR.tag).d(onErrorWrapper(t))
    }

    /**
     * Returns a string resource id rather than text; any exception while reading or parsing the
     * body gives the generic id.
     */
    fun parseHttpException(e: HttpException): Int {
        return try {
            val json = e.response()?.errorBody()?.string() ?: return R.string.something_wrong_try_later
            val exceptionModel = Gson().fromJson(json, InternalError::class.java)
            when {
                exceptionModel.error.message == "Validation error" -> {
                    // Unlike onWithdrawError, every other validation description maps to the empty
                    // payment id text.
                    if (exceptionModel.error.description == "Amount is not a valid number or not set") {
                        R.string.amount_not_a_valid
                    } else R.string.empty_payment_id
                }
                exceptionModel.error.message == "Insufficient funds" -> {
                    R.string.insufficient_funds
                }
                else -> {
                    R.string.something_wrong_try_later
                }
            }
        } catch (_: Exception) {
            R.string.something_wrong_try_later
        }
    }

    /**
     * Gives receiver the server's error message for HTTP failures or the throwable's own message
     * otherwise; if parsing throws, the exception's toString is passed instead.
     */
    fun parseAPIError(t: Throwable, receiver: (String) -> Unit) {
        try {
            if (t is HttpException) {
                val errorMsg = t.response()?.errorBody()?.string()
                    ?: App.instance.getString(R.string.something_wrong_try_later)
                val exceptionModel = Gson().fromJson(errorMsg, InternalError::class.java)
                receiver(exceptionModel.error.message)
            } else {
                receiver(t.localizedMessage ?: t.toString())
            }
        } catch (e: Exception) {
            receiver(e.toString())
        }
    }

    private fun parse(e: Throwable): String {
        return e.localizedMessage ?: e.message ?: e.toString()
    }

    /**
     * Null and every other exception type give false.
     */
    fun isOffline(e: Throwable?): Boolean {
        if (e is UnknownHostException
            || e is SocketTimeoutException
            || e is ConnectException
        ) {
            return true
        }
        return false
    }

    fun isCancel(e: Throwable?): Boolean
    {
        if (e is CancellationException)
            return true
        return false
    }
}
