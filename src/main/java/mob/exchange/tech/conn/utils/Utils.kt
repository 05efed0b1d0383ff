/*
 * Keeps shared helpers for the app: a currency map filled on first access by loadBaseCurrencies,
 * broadcast keys for a timer, a lookup that reads a string resource under a chosen locale, and a
 * formatter that shortens signed percent changes.
 */
package mob.exchange.tech.conn.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object Utils {

	val baseCurrencies: HashMap<String, String>
		by lazy { loadBaseCurrencies() }

	const val BROADCAST = "mob.exchange.tech.conn.timer"
	const val SECONDS = "seconds"
	const val TIMER_FINISHED = "mob.exchange.tech.conn.timer_finished"

	fun getStringByLocal(context: Context?, id: Int, locale: String): String {
		// Returns an empty string when there is no context or no resources.
		val configuration: Configuration = context?.resources?.configuration ?: return ""
		// Works on a copy, so the context's own configuration keeps its locale.
		val newConfiguration = Configuration(configuration)
		newConfiguration.setLocale(Locale(locale))
		val localizedContext: Context = context.createConfigurationContext(newConfiguration)
		return localizedContext.resources.getString(id)
	}

	/**
	 * Example: 0.005 gives "0%", 12.3 gives "+12.30%", 12000 gives "+12K%", and anything above
	 * 999999999.99 gives "-".
	 */
	fun formatChange(changePercent: Float): String {
		val absChange = Math.abs(changePercent.toDouble())
		return when {
			absChange <= 0.01 -> "0%"
			absChange <= 99.99 -> String.format(Locale.US, "%+.2f%%", changePercent)
			absChange <= 999.99 -> String.format(Locale.US, "%+.0f%%", changePercent)
			absChange <= 999999.99 -> String.format(Locale.US, "%+.0fK%%", changePercent / 1000)
			absChange <= 999999999.99 -> String.format(Locale.US, "%+.0fM%%", changePercent / 1000000)
			else -> "-"
		}
	}
}
