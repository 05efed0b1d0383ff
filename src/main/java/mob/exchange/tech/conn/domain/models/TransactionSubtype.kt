/*
 * Lists transaction subtypes, gives single-case checks for moves between wallet, spot and
 * derivatives and for chain switches, and parses names into subtypes.
 */
package mob.exchange.tech.conn.domain.models

enum class TransactionSubtype {
    UNCLASSIFIED,
    BLOCKCHAIN,
    AIRDROP,
    AFFILIATE,
    STAKING,
    BUY_CRYPTO,
    OFFCHAIN,
    FIAT,
    SUB_ACCOUNT,
    WALLET_TO_SPOT,
    SPOT_TO_WALLET,
    WALLET_TO_DERIVATIVES,
    DERIVATIVES_TO_WALLET,
    CHAIN_SWITCH_FROM,
    CHAIN_SWITCH_TO,
    INSTANT_EXCHANGE,
    UNKNOWN;

    /**
     * Each Bank flag tests the matching WALLET constant, so isBankToSpot is true only for
     * WALLET_TO_SPOT.
     */
    val isBankToSpot: Boolean
        get() = this == TransactionSubtype.WALLET_TO_SPOT
    val isBankToDerivatives: Boolean
        get() = this == TransactionSubtype.WALLET_TO_DERIVATIVES
    val isSpotToBank: Boolean
        get() = this == TransactionSubtype.SPOT_TO_WALLET
    val isDerivativesToBank: Boolean
        get() = this == TransactionSubtype.DERIVATIVES_TO_WALLET
    val isBlockchain: Boolean
        get() = this == TransactionSubtype.BLOCKCHAIN

    val isChainSwitchFrom: Boolean
        get() = this == TransactionSubtype.CHAIN_SWITCH_FROM
    val isChainSwitchTo: Boolean
        get() = this == TransactionSubtype.CHAIN_SWITCH_TO

    companion object {
        /**
         * Null matches no name and so yields UNKNOWN; any other input must equal a constant's name
         * exactly, so "airdrop" also gives UNKNOWN.
         */
        fun map(s: String?): TransactionSubtype {
            for (status in values()) {
                if (s == status.name) {
                    return status
                }
            }

            return UNKNOWN
        }
    }
}
