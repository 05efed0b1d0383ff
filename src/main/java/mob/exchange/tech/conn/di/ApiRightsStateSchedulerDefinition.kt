/*
 * Koin definition function that resolves the scheduler to its single object instance and ignores
 * the scope and parameters.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ApiRightsStateSchedulerDefinition : Function2<Scope, DefinitionParameters, ApiRightsStateScheduler> {

    override fun invoke(scope: Scope, params: DefinitionParameters): ApiRightsStateScheduler {
        // Every resolution returns that same object.
        return ApiRightsStateScheduler
    }

}
