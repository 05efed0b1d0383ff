package mob.exchange.tech.conn.di

/**
 * Qualifiers (by name) of the two currency list view models: the deposit list and the full list.
 */
enum class CurrencyListViewModelTag {
    /**
     * These constants act as qualifiers by name, so renaming one breaks the lookups.
     */
    VM_DEPOSIT, VM_ALL
}
