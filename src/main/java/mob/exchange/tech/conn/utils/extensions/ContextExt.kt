/*
 * Null-safe and shorthand Context helpers for camera availability, colors, pixel dimensions, the
 * current locale and toasts.
 */
package mob.exchange.tech.conn.utils.extensions

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast

import androidx.core.content.ContextCompat

import java.util.Locale

fun Context?.cameraAvailable(): Boolean {
    return this?.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA) ?: false
}

fun Context.color(resource: Int) = ContextCompat.getColor(this, resource)

/**
 * The dimension is converted to a whole number of pixels for the current display.
 */
fun Context.dimenPx(dimenRes: Int): Int = resources.getDimensionPixelSize(dimenRes)

fun Context.getLocale(): Locale =
    when {
        // On Android N and later the first entry of the configured locale list is used; older
        // versions read the single deprecated locale field.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> resources.configuration.locales.get(0)
        else -> @Suppress("DEPRECATION") resources.configuration.locale
    }

/**
 * Shows the toast at once and returns it so the caller can cancel it; the duration is long unless
 * longDuration is false.
 */
fun Context.showToast(message: String, longDuration: Boolean = true): Toast {
    return Toast.makeText(this, message, if (longDuration) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).apply {
        show()
    }
}

fun Context.showToast(messageId: Int, longDuration: Boolean = true): Toast {
    return Toast.makeText(this, getString(messageId), if (longDuration) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).apply {
        show()
    }
}
