/*
 * Settings is a stateless facade over Hawk key-value storage for login and session data, PIN
 * lockout timing, favorites, locale and a few UI flags. Each getter reads one key with a default,
 * and each setter writes or deletes it. Favorites are kept as a single stored list. Every change
 * to that list is written back and then republished to both RXCache favorites streams, with
 * analytics events sent before and after. logOut is the one place that clears many keys together
 * and resets the balance and API-rights schedulers.
 */
package mob.exchange.tech.conn.data.storage.hawk

import android.util.Log
import com.orhanobut.hawk.Hawk
import java.util.ArrayList
import java.util.Locale
import java.util.UUID
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler
import mob.exchange.tech.conn.data.shedulers.BalanceScheduler
import mob.exchange.tech.conn.domain.models.common.TAG
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.date.ClockProvider

/**
 * Has no instance state; every member lives in the companion object, so callers use Settings.x()
 * directly.
 */
class Settings {
    companion object {
        private const val RPC_ID = "prc_id"
        private const val LOCALE = "locale_hittech"
        private const val PIN = "picode"
        private const val PIN_ENABLED = "pin_enabled"
        private const val SECONDS_LEFT = "sec_left"
        private const val TIMER_STARTED_AT = "timer_started_at"

        private const val LAST_CURRENCY = "last_currency"
        private const val DEFAULT_LAST_CURRENCY = "BTCUSD"

        private const val FAVORITES = "favorites"

        private const val IS_LOGIN = "is_login"

        private const val FILTER_BALANCES = "filter_balances"

        /**
         * These are the language codes getLocale accepts from the system locale; any other code
         * falls back to "en".
         */
        private val languages = arrayOf("en", "pt", "in", "es", "ko", "zh")

        /**
         * Only writes when the stored value is still the "0" default, so repeated calls keep the
         * first id. substring(0..9) keeps the first ten characters of the 36-character UUID
         * string, which includes the hyphen at index 8.
         */
        fun initRpcID() {
            val isUniqueID = Hawk.get<String>(RPC_ID, "0")
            if (isUniqueID == "0") {
                val uuid = UUID.randomUUID().toString().substring(0..9)
                Log.d(TAG.UUID.tag, uuid)
                Hawk.put(RPC_ID, uuid)
            }
        }

        /**
         * Builds a new ten-character value on every call, without reading or writing storage.
         */
        fun getRpcID(): String = UUID.randomUUID().toString().substring(0..9)


        fun lastTradeCurrency(): String = Hawk.get(LAST_CURRENCY, DEFAULT_LAST_CURRENCY)

        fun setLastTradeCurrency(currency: String) {
            Hawk.put(LAST_CURRENCY, currency)
        }

        fun publicKey(): String = Hawk.get(TAG.PUBLIC_KEY.tag, "")

        fun privateKey(): String = Hawk.get(TAG.PRIVATE_KEY.tag, "")

        /**
         * An empty default list means any currency counts as not a favorite until it has been
         * added.
         */
        fun isFavorite(currency: String): Boolean = Hawk.get(FAVORITES, ArrayList<String>()).indexOf(currency) != -1

        /**
         * Nothing checks for duplicates, so adding the same currency twice stores it twice. The
         * list is saved before both RXCache values are posted.
         */
        fun addToFavorites(currency: String) {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.MarketsMainAddToFavorite, currency)
            val fav = Hawk.get(FAVORITES, ArrayList<String>())
            fav.add(currency)
            Hawk.put(FAVORITES, fav)
            RXCache.favorites.postValue(RXCache.getFavorites(false))
            RXCache.futuresFavorites.postValue(RXCache.getFavorites(true))
            AnalyticsManager.sendEvent(AnalyticsManager.Event.GlobalAddToFav, currency)
        }

        fun removeFromFavorites(currency: String) {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.MarketsMainRemoveFromFavorite, currency)
            val fav = Hawk.get(FAVORITES, ArrayList<String>())
            // ArrayList.remove(Object) drops only the first matching entry.
            fav.remove(currency)
            Hawk.put(FAVORITES, fav)
            RXCache.favorites.postValue(RXCache.getFavorites(false))
            RXCache.futuresFavorites.postValue(RXCache.getFavorites(true))
            AnalyticsManager.sendEvent(AnalyticsManager.Event.GlobalRemoveFromFav, currency)
        }

        fun getFavorites(): List<String> {
            return Hawk.get(FAVORITES, ArrayList<String>())
        }

        fun setLogin(isLogin: Boolean) {
            Hawk.put(IS_LOGIN, isLogin)
        }

        fun isLogin(): Boolean = Hawk.get(IS_LOGIN, false)

        fun enableTouchId(flag: Boolean) {
            if (flag)
                Hawk.put(TAG.TOUCH_ID_KEY.tag, flag)
            else
                Hawk.put(TAG.TOUCH_ID_KEY.tag, flag)
        }

        /**
         * Defaults to true when nothing has been stored.
         */
        fun touchIdEnabled(): Boolean = Hawk.get(TAG.TOUCH_ID_KEY.tag, true)

        fun saveLoginCredentials(pApiKey: String, sApiKey: String) {
            Hawk.put(TAG.PUBLIC_KEY.tag, pApiKey)
            Hawk.put(TAG.PRIVATE_KEY.tag, sApiKey)
            // The creation time comes from ClockProvider. getLoginCredentialsTimeMillis returns 0
            // when no time has been saved.
            Hawk.put(TAG.TIME_API_KEY_CREATION.tag, ClockProvider.clock.millis())
        }

        fun getLoginCredentialsTimeMillis() = Hawk.get(TAG.TIME_API_KEY_CREATION.tag, 0L)

        fun saveEmail(email: String) {
            Hawk.put(TAG.EMAIL.tag, email)
        }

        fun getUserEmail(): String = Hawk.get(TAG.EMAIL.tag, "")

        fun savePassword(password: String) {
            Hawk.put(TAG.PASSWORD.tag, password)
        }

        fun getUserPassword(): String = Hawk.get(TAG.PASSWORD.tag, "")

        fun removePassword() {
            Hawk.delete(TAG.PASSWORD.tag)
        }

        fun getAccessToken(): String = Hawk.get(TAG.TOKEN.tag, "")

        fun setAccessToken(value: String) {
            Hawk.put(TAG.TOKEN.tag, value)
        }

        fun getSession(): String = Hawk.get(TAG.SESSION.tag, "")

        fun setSession(value: String) {
            Hawk.put(TAG.SESSION.tag, value)
        }

        /**
         * Removes both the session and the access token.
         */
        fun clearSession() {
            Hawk.delete(TAG.SESSION.tag)
            Hawk.delete(TAG.TOKEN.tag)
        }

        fun saveResetEmail(email: String) {
            Hawk.put(TAG.RESET_EMAIL.tag, email)
        }

        fun getResetEmail(): String = Hawk.get(TAG.RESET_EMAIL.tag, "")

        fun resetLoginCredentials() {
            Hawk.delete(TAG.PUBLIC_KEY.tag)
            Hawk.delete(TAG.PRIVATE_KEY.tag)
        }

        /**
         * Leaves the password, PIN, PIN-enabled flag, saved locale, balance filter and last
         * currency in storage. It deletes the login flag, both keys, session and token, both
         * emails, favorites and the two PIN timer values.
         */
        fun logOut() {
            Hawk.delete(IS_LOGIN)
            BalanceScheduler.reset()
            ApiRightsStateScheduler.reset()
            resetLoginCredentials()
            clearSession()
            Hawk.delete(TAG.RESET_EMAIL.tag)
            Hawk.delete(TAG.EMAIL.tag)
            Hawk.delete(FAVORITES)
            resetSecondsLeft()
            resetStartTimerSeconds()
        }

        fun setFilterBalancesEnabled(enabled: Boolean) {
            Hawk.put(FILTER_BALANCES, enabled)
        }

        fun isFilterBalancesEnabled(): Boolean = Hawk.get(FILTER_BALANCES, false)

        // pin code

        fun getPin() = Hawk.get<String>(PIN)

        /**
         * getPin returns null when no PIN is stored, so every input then fails the check.
         */
        fun checkPin(pin: String) = pin == getPin()

        fun setPin(pin: String?) {
            Hawk.put(PIN, pin)
        }

        /**
         * Treated as enabled unless it has been explicitly set to false.
         */
        fun isPinEnabled(): Boolean = Hawk.get(PIN_ENABLED, true)

        fun setPinEnabled(pinEnabled: Boolean) {
            Hawk.put(PIN_ENABLED, pinEnabled)
        }

        /**
         * Returns null when no countdown value has been saved.
         */
        fun secondsLeft(): Int? = Hawk.get(SECONDS_LEFT)

        fun setSecondsLeft(seconds: Int) {
            Hawk.put(SECONDS_LEFT, seconds)
        }

        fun resetSecondsLeft() {
            Hawk.delete(SECONDS_LEFT)
        }

        fun saveIncorrectPinTime(time: Long) {
            Hawk.put(TIMER_STARTED_AT, time)
        }

        fun getIncorrectPinTime(): Long? {
            // Reads the value as Any? and returns it only when it is a Long, so a missing key or a
            // value of another type yields null.
            val time = Hawk.get<Any?>(TIMER_STARTED_AT, null)

            if (time is Long) {
                return time
            }

            return null
        }

        fun resetStartTimerSeconds() {
            Hawk.delete(TIMER_STARTED_AT)
        }

        fun getLocale(): String {
            // A saved locale is used as is; only the system language is checked against the supported list
            val savedLocale = Hawk.get<String?>(LOCALE, null)
            if (savedLocale != null) return savedLocale
            val locale = Locale.getDefault().language
            // For example, a system language of "ko" is returned as is, while "fr" becomes "en".
            return if (languages.contains(locale)) locale else "en"
        }

        fun logined(): Boolean {
            val publicKey = publicKey()
            val privateKey = privateKey()
            // Empty defaults make this false after resetLoginCredentials; a key stored as "0" also
            // counts as logged out.
            return publicKey.isNotBlank() && privateKey.isNotBlank() && publicKey != "0" && privateKey != "0"
        }
    }
}
