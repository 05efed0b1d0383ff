/*
 * Builds a ConverterInteractor from three dependencies taken from the Koin scope it is given. The
 * object can therefore be used wherever a Koin definition function returning IConverterInteractor
 * is expected.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.currency.convert.IConvertRepository
import mob.exchange.tech.conn.data.repository.currency.detail.ICurrencyBalanceRepository
import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler
import mob.exchange.tech.conn.domain.interactors.currency.converter.ConverterInteractor
import mob.exchange.tech.conn.domain.interactors.currency.converter.IConverterInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ConverterInteractorDefinition: (Scope, DefinitionParameters) -> IConverterInteractor
{
    override fun invoke(scope: Scope, parameters: DefinitionParameters): IConverterInteractor
    {
        // The arguments are passed by position, so their order must follow the ConverterInteractor
        // constructor.
        return ConverterInteractor(
            scope.get<ICurrencyBalanceRepository>(),
            scope.get<IConvertRepository>(),
            scope.get<ApiRightsStateScheduler>()
        )
    }
}
