/*
 * Maps transaction history responses one-to-one into CurrencyTransactionHistory entries. A missing
 * currency, network or protocol becomes an empty string, and a missing amount becomes 0.0. Status,
 * type and subtype are converted through their enums' map functions.
 */
package mob.exchange.tech.conn.mappers

import mob.exchange.tech.conn.data.network.rest.dto.TransactionHistoryResponse
import mob.exchange.tech.conn.domain.common.CurrencyMapper
import mob.exchange.tech.conn.domain.models.CurrencyTransactionHistory
import mob.exchange.tech.conn.domain.models.TransactionStatus
import mob.exchange.tech.conn.domain.models.TransactionSubtype
import mob.exchange.tech.conn.domain.models.TransactionType

class TransactionHistoryMapper : BaseMapper<List<TransactionHistoryResponse>, List<CurrencyTransactionHistory>> {
    override fun map(from: List<TransactionHistoryResponse>): List<CurrencyTransactionHistory> {
        return from.map {
            // The currency name is empty when currencyId is null; otherwise CurrencyMapper
            // resolves it. The hash stays null when the native block is absent, unlike network and
            // protocol. Address and both timestamps are passed through unchanged.
            CurrencyTransactionHistory(
                id = it.id,
                currencyId = it.currencyId ?: "",
                currencyName = it.currencyId?.let { currencyId -> CurrencyMapper.map(currencyId) } ?: "",
                network = it.native?.networkCode ?: "",
                protocolCode = it.native?.protocolCode ?: "",
                address = it.address,
                amount = it.amount ?: 0.0,
                status = TransactionStatus.map(it.status),
                type = TransactionType.map(it.type),
                subtype = TransactionSubtype.map(it.subtype),
                hash = it.native?.hash,
                createdAt = it.createdAt,
                updatedAt = it.updatedAt
            )
        }
    }
}
