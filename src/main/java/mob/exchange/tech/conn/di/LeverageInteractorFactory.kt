/*
 * Builds a LeverageInteractor from two set-account repositories and two margin accounts, each
 * resolved from the scope by a SPOT or FUTURES qualifier.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.margin.leverage.ILeverageInteractor
import mob.exchange.tech.conn.domain.interactors.margin.leverage.LeverageInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Slots are filled by position, with SPOT before FUTURES in both pairs; swapping them would still
 * resolve but hand each slot the other tag's instance.
 */
val LeverageInteractorFactory: (Scope, DefinitionParameters) -> ILeverageInteractor = {
        scope, _ ->
    LeverageInteractor(
        scope.get(named(SetAccountRepositoryTag.SPOT.tag)),
        scope.get(named(SetAccountRepositoryTag.FUTURES.tag)),
        scope.get(named(MarginAccountTag.SPOT.tag)),
        scope.get(named(MarginAccountTag.FUTURES.tag)),
    )
}
