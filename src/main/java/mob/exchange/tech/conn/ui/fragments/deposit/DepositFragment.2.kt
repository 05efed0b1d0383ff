package mob.exchange.tech.conn.ui.fragments.deposit

/**
 * Bundle key shared with SelectDepositCurrencyFragment, which stores true here when the chosen
 * currency has pay-in disabled.
 */
const val KEY_OFFLINE = "offline"
