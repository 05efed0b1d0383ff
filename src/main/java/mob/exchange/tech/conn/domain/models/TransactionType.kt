/*
 * Names the kinds of transaction; map returns the constant whose name equals the string exactly,
 * or else UNKNOWN.
 */
package mob.exchange.tech.conn.domain.models

enum class TransactionType {
    DEPOSIT,
    WITHDRAW,
    TRANSFER,
    SWAP,
    UNKNOWN;

    companion object {
        fun map(s: String): TransactionType {
            for (type in values()) {
                if (s == type.name) {
                    return type
                }
            }

            return UNKNOWN
        }
    }
}
