/*
 * Holds a code, a name and a paymentIdName, all mutable strings.
 */
package mob.exchange.tech.conn.domain.models

data class PaymentID(
    var code: String,
    var name: String,
    var paymentIdName: String
)
