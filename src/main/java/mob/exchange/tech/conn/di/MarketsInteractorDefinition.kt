/*
 * Resolves the spot-qualified markets repository and wraps it in a MarketsInteractor, returned as
 * IMarketsInteractor.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.markets.IMarketsRepository
import mob.exchange.tech.conn.domain.interactors.markets.IMarketsInteractor
import mob.exchange.tech.conn.domain.interactors.markets.MarketsInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object MarketsInteractorDefinition: (Scope, DefinitionParameters) -> IMarketsInteractor
{
    override fun invoke(scope: Scope, parameters: DefinitionParameters): IMarketsInteractor
    {
        // The named qualifier selects the spot repository rather than the futures one. Its string
        // must match the name used when the repository was registered.
        val repository = scope.get<IMarketsRepository>(
            named(RepoMerketsTag.SPOTREPO.name)
        )
        return MarketsInteractor(repository)
    }
}
