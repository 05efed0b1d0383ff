/*
 * Tests for zero with compareTo, so scale is ignored: 0.00 counts as zero, which equals would
 * reject.
 */
package mob.exchange.tech.conn.utils.extensions

import java.math.BigDecimal

fun BigDecimal.isZero(): Boolean {
    return compareTo(BigDecimal.ZERO) == 0
}
