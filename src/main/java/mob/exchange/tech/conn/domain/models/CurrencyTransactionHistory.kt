/*
 * Holds one currency transaction record and classifies it by its type and subtype: transfer and
 * deposit each match a single type, while withdraw and convert also accept certain swap subtypes.
 */
package mob.exchange.tech.conn.domain.models

import java.util.Date

data class CurrencyTransactionHistory(
  val id: String,
  val currencyId: String,
  val currencyName: String,
  val network: String,
  val protocolCode: String,
  val address: String?,
  val amount: Double,
  val status: TransactionStatus,
  val type: TransactionType,
  val subtype: TransactionSubtype,
  val hash: String?,
  val createdAt: Date,
  val updatedAt: Date
) {

  fun isTransfer(): Boolean {
    return type == TransactionType.TRANSFER
  }

  fun isDeposit(): Boolean {
    return type == TransactionType.DEPOSIT
  }

  /**
   * A swap counts as a withdrawal only with subtype INSTANT_EXCHANGE; any other swap subtype
   * returns false here.
   */
  fun isWithdraw(): Boolean {
    return (type == TransactionType.WITHDRAW) || (type == TransactionType.SWAP && subtype == TransactionSubtype.INSTANT_EXCHANGE)
  }

  fun isConvert(): Boolean {
    return (type == TransactionType.WITHDRAW) || (type == TransactionType.SWAP && subtype == TransactionSubtype.CHAIN_SWITCH_FROM) || (type == TransactionType.SWAP && subtype == TransactionSubtype.CHAIN_SWITCH_TO)
  }
}
