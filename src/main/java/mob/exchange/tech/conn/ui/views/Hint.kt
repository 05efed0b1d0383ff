/*
 * Holds a hint text with an optional extra part and prints both only when that part is non-empty.
 */
package mob.exchange.tech.conn.ui.views

data class Hint(val text: String, val optional: String? = null) {


    private fun hasOptional() = !(optional == null || optional.isEmpty())


    override fun toString(): String {
        // For example, Hint("a", "b") gives "a, b", while Hint("a", "") gives "a".
        return if (hasOptional()) "$text, $optional"
        else text

    }

}
