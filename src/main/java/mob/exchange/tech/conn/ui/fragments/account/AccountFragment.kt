package mob.exchange.tech.conn.ui.fragments.account

/**
 * Placeholder shown instead of a balance value.
 */
private const val NO_BALANCE_VALUE = "-.------"
