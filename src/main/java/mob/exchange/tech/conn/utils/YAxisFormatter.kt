/*
 * Formats one chart axis label so that the labels for a whole set of values line up. Each value is
 * rounded to the currency accuracy and stripped of trailing zeros. The target is then padded on
 * the left to the widest integer part, gets one extra space when some other value is negative, and
 * is written with the largest scale found. When the accuracy is not positive, or the target is not
 * one of the values, the float's own toString is returned.
 */
package mob.exchange.tech.conn.utils

import java.math.BigDecimal
import java.math.RoundingMode

object YAxisFormatter {
    fun getFormattedValue(targetValue: Float, values: FloatArray, currencyAccuracy: Int): String {
        if (currencyAccuracy > 0) {
            when{
                values.any{it == targetValue} -> {
                    fun Float.toBigDecimal(): BigDecimal {
                        // Goes through toString so the decimal follows the float's printed form,
                        // not its binary value.
                        return BigDecimal(this.toString()).setScale(currencyAccuracy, RoundingMode.HALF_EVEN).stripTrailingZeros()
                    }

                    fun BigDecimal.getDecimalLength(): Int{
                        // Precision minus scale counts the integer digits; for 0.05 it is -1, so
                        // it is raised to 1.
                        val result = this.precision() - this.scale()
                        return if(result <= 0) 1 else result
                    }

                    val target = targetValue.toBigDecimal()
                    val valueList: MutableList<BigDecimal> = values.map{it.toBigDecimal()}.toMutableList()

                    var maxPrec = 0
                    var maxScale = 0
                    var needAddEnd = false
                    valueList.forEach{
                        // The extra space on non-negative labels lines them up with the minus sign
                        // of negative ones.
                        if(it < BigDecimal.ZERO && !needAddEnd){
                            needAddEnd = true
                        }
                        if(it.scale() > maxScale){
                            maxScale = it.scale()
                        }
                        if(it.getDecimalLength() > maxPrec){
                            maxPrec = it.getDecimalLength()
                        }
                    }

                    val prec2 = target.getDecimalLength()
                    // Example, accuracy 2, values 1.5 and 123.25: maxPrec 3, maxScale 2, target
                    // 1.5 has length 1, so diff 2 and the label is "  1.50".
                    val diff = if(prec2 < maxPrec) maxPrec - prec2 else 0

                    val result = StringBuilder()
                    for(i in 0 until diff){
                        result.append(" ")
                    }

                    if(needAddEnd && target >= BigDecimal.ZERO){
                        result.append(" ")
                    }

                    // The target is one of the values, so maxScale is never below its scale and
                    // this only pads zeros.
                    result.append(target.setScale(maxScale, RoundingMode.HALF_EVEN).toPlainString())

                    return result.toString()
                } else -> {
                    return targetValue.toString()
                }
            }
        } else {
            return targetValue.toString()
        }
    }
}
