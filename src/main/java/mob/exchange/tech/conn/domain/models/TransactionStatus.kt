/*
 * Lists transaction statuses; map turns a string into the matching constant, or else UNKNOWN.
 */
package mob.exchange.tech.conn.domain.models

enum class TransactionStatus {
    CREATED,
    SUCCESS,
    FAILED,
    PENDING,
    ROLLED_BACK,
    UNKNOWN;

    companion object {
        /**
         * Case matters: "success" gives UNKNOWN.
         */
        fun map(s: String): TransactionStatus {
            for (status in values()) {
                if (s == status.name) {
                    return status
                }
            }

            return UNKNOWN
        }
    }
}
