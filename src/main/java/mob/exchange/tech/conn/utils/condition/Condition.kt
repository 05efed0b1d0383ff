/*
 * Base for a linked chain of checks; each check fails or defers to checkNext.
 */
package mob.exchange.tech.conn.utils.condition

abstract class Condition {

    private var nextCondition: Condition? = null

    /**
     * Returns its argument, so a + b + c links a to b to c.
     */
    operator fun plus(condition: Condition): Condition {
        nextCondition = condition
        return condition
    }

    abstract fun check(): Boolean

    open fun checkNext(): Boolean {
        // The end of the chain passes with true.
        return nextCondition?.check() ?: true
    }
}
