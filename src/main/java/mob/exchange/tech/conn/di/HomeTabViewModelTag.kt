package mob.exchange.tech.conn.di

/**
 * Qualifiers (by name) of the home tab view models: all tickers and favourites.
 */
enum class HomeTabViewModelTag {
    /**
     * Qualifiers by constant name: a rename must be made at both definition and injection.
     */
    BASE, FAVORITE
}
