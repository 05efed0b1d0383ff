package mob.exchange.tech.conn.di

/**
 * Qualifiers (by name) of the two currency list interactors: deposit currencies and all currencies.
 */
enum class CurrencyListInteractorTag {
    /**
     * Renaming a constant changes its name, and so the qualifier it stands for.
     */
    DEPOSIT, ALL
}
