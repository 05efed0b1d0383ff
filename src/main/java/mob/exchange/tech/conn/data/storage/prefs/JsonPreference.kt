/*
 * Keeps one value of type T in SharedPreferences as a JSON string under a fixed key, working as a
 * Kotlin property delegate. Reads parse the stored string with Gson and fall back to the default
 * value; writes serialize the value and save it.
 */
package mob.exchange.tech.conn.data.storage.prefs

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import mob.exchange.tech.conn.utils.ErrorWrapper

class JsonPreference<T>(
    private val preferences: SharedPreferences,
    private val name: String,
    private val clazz: Class<T>,
    private val defaultValue: T
) : ReadWriteProperty<Any, T>  {

    private val gson = Gson()

    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        return try {
            // A missing key reads as an empty string, and when Gson returns null for it the
            // default value is used.
            gson.fromJson<T>(preferences.getString(name, "") ?: "", clazz) ?: defaultValue
        } catch (e: Exception) {
            // Malformed or incompatible JSON is reported through ErrorWrapper, and the read
            // returns the default instead of throwing.
            ErrorWrapper.onError(e)
            defaultValue
        }
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        val valueStr = gson.toJson(value)
        preferences.edit {
            putString(name, valueStr)
        }
    }
}
