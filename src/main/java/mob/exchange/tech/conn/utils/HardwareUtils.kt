/*
 * Biometric login is offered only when BiometricManager reports BIOMETRIC_SUCCESS, and never on
 * one Samsung model, which is excluded outright.
 */
package mob.exchange.tech.conn.utils

import android.content.Context
import android.os.Build
import androidx.biometric.BiometricManager

object HardwareUtils {
    fun canUseFingerprint(context: Context): Boolean {

        if(isSumsungSMA105F()) return false

        return with (BiometricManager.from(context)) {
            // Any other status, such as no hardware or nothing enrolled, gives false.
            when (canAuthenticate()) {
                BiometricManager.BIOMETRIC_SUCCESS -> true
                else -> {
                    return false
                }
            }
        }
    }

    private fun isSumsungSMA105F(): Boolean {
        return "samsung" == Build.MANUFACTURER && "SM-A105F" == Build.MODEL
    }
}
