/*
 * Turns Double sizes into display text, with K or M suffixes from a thousand upward, and computes
 * padding offsets for aligning a column. getMaxDecimalLength and getMaxFractionLength fold each
 * size into a running, clamped width. Those widths are then passed to formatSize, formatBidSize or
 * formatAskSize. Each offset is the column width minus this value's own digit count, in
 * characters. The class holds no state beyond two constants.
 */
package mob.exchange.tech.conn.domain.interactors.orderbook.calculation

import java.math.BigDecimal
import java.math.RoundingMode

class OrderBookSizeFormatter {
    data class BidSizeFormat(
        val size: String,
        val leftOffset: Int,
    )

    data class AskSizeFormat(
        val size: String,
        val rightOffset: Int,
    )

    data class SizeFormat(
        val size: String,
        val leftOffset: Int,
        val rightOffset: Int,
    )

    companion object {
        private val THOUSAND = BigDecimal(1_000)
        private val MILLION = BigDecimal(1_000_000)
    }

    fun formatSize(
        size: Double,
        maxDecimalLength: Int,
        maxFractionLength: Int,
    ): SizeFormat {
        // Converting through toString keeps the Double's short decimal form, so 0.1 becomes
        // exactly 0.1 and not its binary expansion.
        val bigSize = BigDecimal(size.toString())
        // Widths are clamped to 0..3 integer digits and 0..5 fraction digits before any offset is
        // computed.
        val decimalSize = maxDecimalLength.roundTo(0, 3)
        val fractionSize = maxFractionLength.roundTo(0, 5)

        return when {
            bigSize >= MILLION -> {
                // For example, 2,345,678 becomes 2.345678 and is truncated to 2.3, giving "2.3M"
                // with leftOffset 3 − 1 = 2. With fractionSize 5, rightOffset is 3.
                val formatted = bigSize.movePointLeft(6).setScale(1, RoundingMode.DOWN)
                SizeFormat(
                    size = formatted.toPlainString() + "M",
                    leftOffset = decimalSize - getDecimalLength(formatted),
                    rightOffset = fractionSize - 2,
                )
            }

            bigSize >= THOUSAND -> {
                val formatted = bigSize.movePointLeft(3).setScale(1, RoundingMode.DOWN)
                SizeFormat(
                    size = formatted.toPlainString() + "K",
                    leftOffset = decimalSize - getDecimalLength(formatted),
                    rightOffset = fractionSize - 2,
                )
            }

            else -> {
                // Below a thousand, which includes negative sizes, the value is padded or rounded
                // to fractionSize digits. For example, 12.345678 with 5 becomes "12.34568", and
                // leftOffset is 3 − 2 = 1.
                SizeFormat(
                    size = bigSize.setScale(fractionSize, RoundingMode.HALF_UP).toPlainString(),
                    leftOffset = decimalSize - getDecimalLength(bigSize),
                    rightOffset = 0,
                )
            }
        }
    }

    /**
     * Works like formatSize but always shows five fraction digits. The 0..3 clamp is applied to
     * the resulting offset instead of to the incoming width.
     */
    fun formatBidSize(
        size: Double,
        maxDecimalLength: Int,
    ): BidSizeFormat {
        val bigSize = BigDecimal(size.toString())

        val format = when {
            bigSize >= MILLION -> {
                val formatted = bigSize.movePointLeft(6).setScale(1, RoundingMode.DOWN)
                BidSizeFormat(
                    size = formatted.toPlainString() + "M",
                    leftOffset = maxDecimalLength - getDecimalLength(formatted),
                )
            }

            bigSize >= THOUSAND -> {
                val formatted = bigSize.movePointLeft(3).setScale(1, RoundingMode.DOWN)
                BidSizeFormat(
                    size = formatted.toPlainString() + "K",
                    leftOffset = maxDecimalLength - getDecimalLength(formatted),
                )
            }

            else -> {
                BidSizeFormat(
                    size = bigSize.setScale(5, RoundingMode.HALF_UP).toPlainString(),
                    leftOffset = maxDecimalLength - getDecimalLength(bigSize),
                )
            }
        }

        // A width of 5 against "2.3M" gives 4, which is clamped to 3.
        return format.copy(
            leftOffset = format.leftOffset.roundTo(0, 3),
        )
    }

    /**
     * Only a right offset is produced, and it is 0 for plain values. A maxFractionLength of 1 on a
     * suffixed value gives -1, which is clamped to 0.
     */
    fun formatAskSize(
        size: Double,
        maxFractionLength: Int,
    ): AskSizeFormat {
        val bigSize = BigDecimal(size.toString())

        val format = when {
            bigSize >= MILLION -> {
                AskSizeFormat(
                    size = bigSize.movePointLeft(6).setScale(1, RoundingMode.DOWN).toPlainString() + "M",
                    rightOffset = maxFractionLength - 2,
                )
            }

            bigSize >= THOUSAND -> {
                AskSizeFormat(
                    size = bigSize.movePointLeft(3).setScale(1, RoundingMode.DOWN).toPlainString() + "K",
                    rightOffset = maxFractionLength - 2,
                )
            }

            else -> {
                AskSizeFormat(
                    size = bigSize.setScale(5, RoundingMode.HALF_UP).toPlainString(),
                    rightOffset = 0,
                )
            }
        }

        return format.copy(
            rightOffset = format.rightOffset.roundTo(0, 5),
        )
    }

    /**
     * Running maximum of fraction digits, clamped to 0..5. Sizes from a thousand upward count as
     * 2.
     */
    fun getMaxFractionLength(size: Double, currentMaxLength: Int): Int {
        val sizeLength = getFractionLength(BigDecimal(size.toString()))

        return currentMaxLength.coerceAtLeast(sizeLength).roundTo(0, 5)
    }

    /**
     * Running maximum of integer digits, clamped to 1..3. For example, 12345 counts as 3.
     */
    fun getMaxDecimalLength(size: Double, currentMaxLength: Int): Int {
        val sizeLength = getDecimalLength(BigDecimal(size.toString()))

        return currentMaxLength.coerceAtLeast(sizeLength).roundTo(1, 3)
    }

    /**
     * Precision minus scale is the count of integer digits. For example, 0.05 gives -1, which is
     * raised to 1.
     */
    private fun getDecimalLength(size: BigDecimal): Int =
        (size.precision() - size.scale()).roundTo(min = 1, max = 3)

    private fun getFractionLength(size: BigDecimal): Int {
        return when {
            size >= THOUSAND -> 2

            else -> {
                // Rounding to five places and stripping zeros gives 1.23 for 1.2300. Whole numbers
                // such as 100 strip to a negative scale, which becomes 0.
                size
                    .setScale(5, RoundingMode.HALF_UP)
                    .stripTrailingZeros()
                    .scale()
                    .roundTo(0, 5)
            }
        }
    }

    /**
     * The upper bound is applied first, so if min exceeds max the result is min.
     */
    private fun Int.roundTo(min: Int, max: Int): Int {
        val result = if (this > max) {
            max
        } else {
            this
        }

        return if (result < min) {
            min
        } else {
            result
        }
    }
}
