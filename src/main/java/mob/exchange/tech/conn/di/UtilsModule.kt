/*
 * Registers utilities in a Koin module: a single preferences manager and three market tab lists
 * told apart by name qualifiers.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.storage.prefs.PreferencesManager
import mob.exchange.tech.conn.domain.common.markets.futuresMarketsTabs
import mob.exchange.tech.conn.domain.common.markets.marginMarketTabs
import mob.exchange.tech.conn.domain.common.markets.marketsTabs
import mob.exchange.tech.conn.utils.condition.RateUsConditionHandler
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

val utilsModule = module {
    single { PreferencesManager(androidContext()) }
    // factory creates a new handler on each injection, and get() resolves its argument from the
    // graph.
    factory { RateUsConditionHandler(get()) }
    // Injection points must use the same tag qualifier to get this list.
    single(named(MarketTabsTag.SPOT.tag)) { marketsTabs }
    single(named(MarketTabsTag.MARGIN.tag)) { marginMarketTabs }
    single(named(MarketTabsTag.FUTURES.tag)) { futuresMarketsTabs }
}
