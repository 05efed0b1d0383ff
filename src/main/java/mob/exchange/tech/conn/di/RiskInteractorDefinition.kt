/*
 * Gives Koin a factory for RiskInteractor, which has no dependencies.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.reports.position.RiskInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RiskInteractorDefinition : Function2<Scope, DefinitionParameters, RiskInteractor> {
    /**
     * Neither the scope nor params is read, and each call returns a new instance.
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): RiskInteractor = RiskInteractor()
}
