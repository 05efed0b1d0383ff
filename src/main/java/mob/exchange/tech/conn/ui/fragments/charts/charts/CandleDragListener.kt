/*
 * Classifies a touch drag into one of four directions. ACTION_DOWN stores the start point. Each
 * later ACTION_MOVE measures the angle from that start, not from the previous move, and stores the
 * mapped direction in detectedDirection. ACTION_UP clears the start point and the direction.
 * Without a preceding ACTION_DOWN, moves are measured from (0, 0).
 */
package mob.exchange.tech.conn.ui.fragments.charts.charts

import android.view.MotionEvent
import java.math.BigDecimal
import java.math.RoundingMode

class CandleDragListener {
    var previousX: Float = 0f
    var previousY: Float = 0f
    var detectedDirection: Direction? = null
    var highestX: String = X_MAX

    fun intercept(e: MotionEvent) {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                previousX = e.x
                previousY = e.y
            }
            MotionEvent.ACTION_UP -> {
                detectedDirection = null
                previousX = 0f
                previousY = 0f
            }
            MotionEvent.ACTION_MOVE -> {
                // Skips moves with no offset, so getAngle never sees a zero-length vector.
                if (previousX != e.x || previousY != e.y) {
                    detectedDirection = getDirection(previousX, previousY, e.x, e.y)
                }
            }
        }
    }

    fun getDirection(x1: Float, y1: Float, x2: Float, y2: Float): Direction {
        return Direction.fromAngle(getAngle(x1, y1, x2, y2))
    }

    // Angle of the movement in degrees, in the range [0, 360)
    fun getAngle(x1: Float, y1: Float, x2: Float, y2: Float): Double {
        // Screen y grows downward, so y1 - y2 makes upward movement positive. Adding π and 180
        // degrees adds a full turn, which the modulo removes. For a straight upward move, atan2 is
        // π/2: 90 + 180 + 180 = 450, and 450 % 360 = 90.
        return ((Math.atan2((y1 - y2).toDouble(), (x2 - x1).toDouble()) + Math.PI) * 180 / Math.PI +
                180) % 360
    }

    /**
     * BigDecimal keeps the float's exact binary value before rounding, so 1.25f gives "1.3".
     */
    fun roundX(x: Float): String {
        return BigDecimal(x.toDouble()).setScale(1, RoundingMode.HALF_UP).toPlainString()
    }

    enum class Direction {
        up, down, left, right;

        companion object {
            /**
             * Ranges are half-open: up is [45, 115), down is [250, 315), right covers both sides
             * of 0, and left takes [115, 250), so 120 gives left.
             */
            fun fromAngle(angle: Double): Direction {
                return if (inRange(angle, 45f, 115f)) {
                    up
                } else if (inRange(angle, 0f, 45f) || inRange(angle, 315f, 360f)) {
                    right
                } else if (inRange(angle, 250f, 315f)) {
                    down
                } else {
                    left
                }
            }

            private fun inRange(angle: Double, init: Float, end: Float): Boolean =
                angle >= init && angle < end
        }
    }
}
