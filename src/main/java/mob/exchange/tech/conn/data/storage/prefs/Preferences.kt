/*
 * Lets a class keep a stored setting as an ordinary property through Kotlin's by delegation. Each
 * read goes straight to SharedPreferences and each write opens an editor for one key, so nothing
 * is cached and changes made elsewhere show on the next read.
 */
package mob.exchange.tech.conn.data.storage.prefs

import android.content.SharedPreferences
import androidx.core.content.edit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property delegates over one SharedPreferences key each; a missing key reads as the default.
 */
class BooleanPreference(
    private val preferences: SharedPreferences,
    private val name: String,
    private val defaultValue: Boolean
) : ReadWriteProperty<Any, Boolean> {
    /**
     * Reading a key stored under another type makes SharedPreferences throw ClassCastException.
     */
    override fun getValue(thisRef: Any, property: KProperty<*>) = preferences.getBoolean(name, defaultValue)
    /**
     * edit defaults to apply, so the write returns before it reaches disk.
     */
    override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) = preferences.edit { putBoolean(name, value) }
}

class IntPreference(
    private val preferences: SharedPreferences,
    private val name: String,
    private val defaultValue: Int
) : ReadWriteProperty<Any, Int> {
    override fun getValue(thisRef: Any, property: KProperty<*>) = preferences.getInt(name, defaultValue)
    override fun setValue(thisRef: Any, property: KProperty<*>, value: Int) = preferences.edit { putInt(name, value) }
}

class LongPreference(
    private val preferences: SharedPreferences,
    private val name: String,
    private val defaultValue: Long
) : ReadWriteProperty<Any, Long> {
    override fun getValue(thisRef: Any, property: KProperty<*>) = preferences.getLong(name, defaultValue)
    override fun setValue(thisRef: Any, property: KProperty<*>, value: Long) = preferences.edit { putLong(name, value) }
}

class StringPreference(
    private val preferences: SharedPreferences,
    private val name: String,
    private val defaultValue: String
) : ReadWriteProperty<Any, String> {
    /**
     * getString is declared nullable, so the elvis keeps the property non-null.
     */
    override fun getValue(thisRef: Any, property: KProperty<*>) = preferences.getString(name, defaultValue) ?: defaultValue
    override fun setValue(thisRef: Any, property: KProperty<*>, value: String) = preferences.edit { putString(name, value) }
}
