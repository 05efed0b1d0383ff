/*
 * Provides UnrlPnlInteractor to Koin, built with no dependencies. The two position factories
 * request this type from the scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.reports.position.UnrlPnlInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import kotlin.jvm.functions.Function2

internal object UnrlPnlInteractorFactory :
    Function2<Scope, DefinitionParameters, UnrlPnlInteractor> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): UnrlPnlInteractor {
        return UnrlPnlInteractor()
    }
}
