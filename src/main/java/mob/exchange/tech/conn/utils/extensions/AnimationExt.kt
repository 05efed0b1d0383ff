/*
 * Builds an Animator listener from optional lambdas, one for each lifecycle event, attaches it and
 * returns it so the caller can remove it later.
 */
package mob.exchange.tech.conn.utils.extensions

import android.animation.Animator

inline fun Animator.addListener(
    crossinline onEnd: (animator: Animator) -> Unit = {},
    crossinline onStart: (animator: Animator) -> Unit = {},
    crossinline onCancel: (animator: Animator) -> Unit = {},
    crossinline onRepeat: (animator: Animator) -> Unit = {}
): Animator.AnimatorListener {
    // Each callback forwards to its lambda, and omitted lambdas default to empty bodies.
    val listener = object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animator: Animator) {
            onRepeat(animator)
        }

        override fun onAnimationEnd(animator: Animator) {
            onEnd(animator)
        }

        override fun onAnimationCancel(animator: Animator) {
            onCancel(animator)
        }

        override fun onAnimationStart(animator: Animator) {
            onStart(animator)
        }
    }

    // This call resolves to the platform member that takes an AnimatorListener, not back to this
    // extension.
    this.addListener(listener)

    return listener
}
