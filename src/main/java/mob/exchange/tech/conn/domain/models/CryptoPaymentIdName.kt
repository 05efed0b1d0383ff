/*
 * Pairs a full name with a payment ID name as one value.
 */
package mob.exchange.tech.conn.domain.models

data class CryptoPaymentIdName(
  val fullName: String,
  val paymentIdName: String,
)
