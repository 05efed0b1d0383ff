/*
 * Keeps the chosen language code in private shared preferences and applies it as the default
 * Locale and to a context's resources. attach must come first: while shared is null, reads fall
 * back to English and writes are dropped. updateLocale only saves the code and notifies. Contexts
 * pick up the change only when changeContextLocale is called on them.
 */
package mob.exchange.tech.conn.utils.language

import android.annotation.TargetApi
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import java.util.Locale

object LanguageHelper {

    private const val SP_FILE = "language"
    private const val SELECTED_LANGUAGE = "selectedLanguage"

    private var shared: SharedPreferences? = null
    var onLanguageChanged: (() -> Unit)? = null

    private var currentLanguage: String
        get() = shared?.getString(SELECTED_LANGUAGE, Language.ENGLISH.shortName) ?: Language.ENGLISH.shortName
        set(value) {
            shared?.edit()?.run {
                putString(SELECTED_LANGUAGE, value)
                // commit writes synchronously, so a read right after, such as during recreation,
                // sees the new code.
                commit()
            }
        }

    fun attach(context: Context?) {
        shared = context?.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE)
    }

    fun detach() { shared = null }

    fun changeContextLocale(context: Context?) {
        context ?: return
        val lang = currentLanguage
        val locale = Locale(lang)
        // This changes the default for the whole process, not just for this context.
        Locale.setDefault(locale)
        val configuration = context.resources.configuration
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> setLocale(configuration, locale)
            else -> setLocaleLegacy(configuration, locale)
        }
        // The configuration object belongs to the context's resources and is changed in place,
        // then applied to them.
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
    }

    fun getLanguage(): Language {
        val lang = currentLanguage
        // A stored code with no matching constant falls back to English.
        return Language.values().firstOrNull { it.shortName == lang } ?: Language.ENGLISH
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun setLocale(config: Configuration, locale: Locale) {
        config.setLocale(locale)
    }

    @Suppress("DEPRECATION")
    private fun setLocaleLegacy(config: Configuration, locale: Locale) {
        config.locale = locale
    }

    fun updateLocale(language: String) {
        currentLanguage = language
        onLanguageChanged?.invoke()
    }
}
