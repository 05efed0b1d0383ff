/*
 * Bundles optional transition, animator resource list and shared-element settings for one
 * navigation animation.
 */
package mob.exchange.tech.conn.navigation.animation

import androidx.annotation.AnimRes
import androidx.annotation.AnimatorRes

data class Animation(
    @AnimRes val transition: Int? = null,
    @AnimatorRes val custom: ArrayList<Int>? = null,
    val shared: SharedAnimation? = null
)
