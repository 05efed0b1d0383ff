/*
 * Shows the rate-us dialog 60 seconds after start, once the shouldShowRateUs preference and the
 * condition chain allow it. dismiss cancels a pending show and drops fragmentManager.
 */
package mob.exchange.tech.conn.utils.condition

import android.os.Handler
import android.util.Log
import androidx.fragment.app.FragmentManager
import mob.exchange.tech.conn.data.storage.prefs.PreferencesManager
import mob.exchange.tech.conn.ui.fragments.feedback.RateUsFragment

class RateUsConditionHandler(
	private val prefs: PreferencesManager
) {

	var fragmentManager: FragmentManager? = null

	/**
	 * Bound to the looper of the thread that creates the handler.
	 */
	private val handler = Handler()

	fun start() {
		if (!prefs.shouldShowRateUs) return
		if (RateUsConditionFactory.createRateUsConditions(prefs).check()) {
			// Removing first keeps repeated start calls to a single pending show.
			handler.removeCallbacks(rateUsRunnable)
			handler.postDelayed(rateUsRunnable, 60000)
		}
	}

	fun dismiss() {
		fragmentManager = null
		handler.removeCallbacks(rateUsRunnable)
	}

	private val rateUsRunnable = Runnable {
		handler.post {
			// Skips showing if dismiss ran or no manager was set.
			val fm = fragmentManager ?: return@post
			val fragment = RateUsFragment()

			// Any failure from show is logged instead of propagating.
			try {
				fragment.show(fm, "rate_us")
			} catch (throwable: Throwable) {
				Log.e("RateUsConditionHandler", throwable.message ?: "empty message", throwable)
			}
		}
	}
}
