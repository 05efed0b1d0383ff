/*
 * Takes the markets repository registered under the futures qualifier and wraps it in a
 * FuturesMarketsInteractor. The result is exposed through the same IMarketsInteractor interface as
 * the spot definition.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.markets.IMarketsRepository
import mob.exchange.tech.conn.domain.interactors.markets.FuturesMarketsInteractor
import mob.exchange.tech.conn.domain.interactors.markets.IMarketsInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object FuturesMarketsInteractorDefinition: (Scope, DefinitionParameters) -> IMarketsInteractor
{
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters,
    ): IMarketsInteractor
    {
        // The qualifier is the enum constant's name as a string, so the repository must be
        // registered under that same name.
        val repository = scope.get<IMarketsRepository>(
            named(
                RepoMerketsTag.FUTURESREPO.name
            )
        )
        return FuturesMarketsInteractor(repository)
    }
}
