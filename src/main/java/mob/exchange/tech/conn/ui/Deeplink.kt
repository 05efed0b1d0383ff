/*
 * Pulls one-time tokens out of the deep-link URI carried by an Intent, with one method per link
 * kind. Each method turns the intent's data into a string, which is empty when the intent or its
 * data is null. It finds a marker and returns everything after it as the token. On a match it also
 * sets the intent's data to Uri.EMPTY, so a second call on the same intent returns null.
 */
package mob.exchange.tech.conn.ui

import android.content.Intent
import android.net.Uri

object Deeplink {
    fun getRegistrationToken(
        intent: Intent? = null
    ): String? = intent?.data?.toString().orEmpty().let {
        val (modLink, index) = when {
            it.indexOf("email/confirm?token=") != -1 -> {
                "email/confirm?token=" to it.indexOf("email/confirm?token=")
            }
            it.indexOf("confirm-email?token=") != -1 -> {
                "confirm-email?token=" to it.indexOf("confirm-email?token=")
            }
            else -> {
                // No confirmation token in the link
                "" to -1
            }
        }
        if (index != -1) {
            intent?.data = Uri.EMPTY
            // Everything after the marker is kept, including any later query parameters.
            it.substring(index + modLink.length, it.length)
        } else {
            null
        }
    }

    fun getResetToken(
        intent: Intent? = null
    ): String? = intent?.data?.toString().orEmpty().let {
        val index = it.lastIndexOf("password/set?token=")
        if (index != -1) {
            intent?.data = Uri.EMPTY
            // 19 is the length of "password/set?token=".
            it.substring(index + 19, it.length)
        } else {
            null
        }
    }

    fun get2faCreateToken(
        intent: Intent? = null
    ): String? = intent?.data?.toString().orEmpty().let {
        val index = it.lastIndexOf("totp/confirm?token=")
        if (index != -1) {
            intent?.data = Uri.EMPTY
            // 19 is the length of "totp/confirm?token=".
            it.substring(index + 19, it.length)
        } else {
            null
        }
    }

    fun get2faDeleteToken(
        intent: Intent? = null
    ): String? = intent?.data?.toString().orEmpty().let {
        val index = it.lastIndexOf("/totp/delete/confirm?token=")
        if (index != -1) {
            intent?.data = Uri.EMPTY
            // 27 is the length of "/totp/delete/confirm?token=", leading slash included.
            it.substring(index + 27, it.length)
        } else {
            null
        }
    }
}
