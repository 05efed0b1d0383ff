/*
 * Supplies a FuturesInfoInteractor whose one constructor argument Koin resolves from the scope by
 * its parameter type alone, ignoring any definition parameters passed in.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.futuresInfo.FuturesInfoInteractor
import mob.exchange.tech.conn.domain.interactors.futuresInfo.IFuturesInfoInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val FuturesInfoInteractorFactory: (Scope, DefinitionParameters) -> IFuturesInfoInteractor = { scope, _ ->
    FuturesInfoInteractor(
        scope.get()
    )
}
