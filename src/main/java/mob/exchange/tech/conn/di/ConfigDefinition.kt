/*
 * Koin definition that builds a new ConfigRepository around the API client resolved from the
 * calling scope, and exposes it through the IConfigRepository interface.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.network.rest.datasource.API
import mob.exchange.tech.conn.data.repository.trading.config.ConfigRepository
import mob.exchange.tech.conn.data.repository.trading.config.IConfigRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ConfigDefinition : Function2<Scope, DefinitionParameters, IConfigRepository> {

    override fun invoke(scope: Scope, params: DefinitionParameters): IConfigRepository {
        // scope.get fails when no API definition is registered in the graph.
        return ConfigRepository(
            scope.get<API>()
        )
    }

}
