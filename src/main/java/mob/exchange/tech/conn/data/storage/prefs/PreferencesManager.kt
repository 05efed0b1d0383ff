/*
 * Gathers the app's persisted settings into properties backed by one private SharedPreferences
 * file. Each property has a delegate bound to a key constant and a default, so reading or
 * assigning the property reads or writes storage at once. Chart indicators are stored as JSON and
 * the other settings as booleans, numbers or strings. Building the manager clears the per-session
 * dialog flag, so each new instance counts as a new session.
 */
package mob.exchange.tech.conn.data.storage.prefs

import android.content.Context
import android.content.SharedPreferences
import mob.exchange.tech.conn.domain.models.orderbook.OrderBookType
import mob.exchange.tech.conn.ui.fragments.charts.indicator.Indicators
import mob.exchange.tech.conn.ui.fragments.charts.symboldetail.Period

class PreferencesManager(context: Context) {

    companion object {
        const val PREFS_NAME = "hitbtc_prefs"

        const val ORDERBOOK_TYPE = "orderbook_type"
        const val RATE_US_FIRST_TIME = "r_u_first_time"
        const val RATE_US_SHOULD_SHOW = "r_u_should_show"
        const val RATE_US_SESSION_COUNT = "r_u_sessions"
        const val RATE_US_LAST_SHOW = "r_u_last_show"
        const val AUTH_MIGRATION = "auth_migration_required"
        const val GUIDE_FUTURE_SHOW = "guide_future_show"
        const val GUIDE_FUTURE_DIALOG_SHOW = "guide_future_dialog_show"
        const val GUIDE_FUTURE_DIALOG_SHOW_SESSION = "guide_future_dialog_show_session"
        const val CHART_INDICATORS = "chart_indicators"
        const val CHART_PERIOD = "chart_period"
    }

    /**
     * Using the application context means the preferences are not tied to the lifetime of the
     * context passed in.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val firstRateUsShowDelegate = BooleanPreference(prefs, RATE_US_FIRST_TIME, true)
    var firstRateUsShow: Boolean by firstRateUsShowDelegate

    private val shouldShowRateUsDelegate = BooleanPreference(prefs, RATE_US_SHOULD_SHOW, true)
    var shouldShowRateUs: Boolean by shouldShowRateUsDelegate

    private val sessionCountAfterLastRateUsDelegate =
        IntPreference(prefs, RATE_US_SESSION_COUNT, 0)
    var sessionCountAfterLastRateUs: Int by sessionCountAfterLastRateUsDelegate

    private val rateUsLastAppearanceTimeDelegate = LongPreference(prefs, RATE_US_LAST_SHOW, 0L)
    var rateUsLastAppearanceTime: Long by rateUsLastAppearanceTimeDelegate

    private val authMigrationDelegate = BooleanPreference(prefs, AUTH_MIGRATION, true)
    var authMigration: Boolean by authMigrationDelegate

    private val guideFutureShowDelegate = BooleanPreference(prefs, GUIDE_FUTURE_SHOW, true)
    var guideFutureShow: Boolean by guideFutureShowDelegate

    private val guideFutureDialogShowDelegate =
        BooleanPreference(prefs,  GUIDE_FUTURE_DIALOG_SHOW, false)
    var guideFutureDialogShow: Boolean by guideFutureDialogShowDelegate

    /**
     * This flag is written to storage, but init resets it to false, so its value only holds for
     * the lifetime of one manager.
     */
    private val guideFutureDialogShowedInThisSessionDelegate =
        BooleanPreference(prefs, GUIDE_FUTURE_DIALOG_SHOW_SESSION, false)
    var guideFutureDialogShowedInThisSession: Boolean
            by guideFutureDialogShowedInThisSessionDelegate

    /**
     * The default Indicators is built once, at construction, with fillIndicators(context). Every
     * read that falls back returns this same instance.
     */
    private val indicatorsDelegate = JsonPreference(prefs, CHART_INDICATORS, Indicators::class.java,
        Indicators().apply {
            fillIndicators(context)
        }
    )
    var indicators: Indicators by indicatorsDelegate

    /**
     * The stored value is the Period label string, not the enum itself, and it defaults to the
     * label of ONE_DAY.
     */
    private val periodDelegate = StringPreference(prefs, CHART_PERIOD, Period.ONE_DAY.label)
    var period: String by periodDelegate

    /**
     * The stored value is the enum constant's name, which defaults to "AMOUNT".
     */
    private val orderBookTypeDelegate =
        StringPreference(prefs, ORDERBOOK_TYPE, OrderBookType.AMOUNT.name)
    var orderBookType: String by orderBookTypeDelegate

    /**
     * The init block runs after the property initializers above it, so the delegate already exists
     * when this assignment writes false to storage. If init were moved above the delegate
     * declarations, the delegate would still be null at this point.
     */
    init {
        // A new manager starts a new session
        guideFutureDialogShowedInThisSession = false
    }
}
