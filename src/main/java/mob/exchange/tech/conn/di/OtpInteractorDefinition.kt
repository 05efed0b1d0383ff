/*
 * Builds the OTP interactor for Koin. It resolves the OTP repository from the scope handed in and
 * wraps it in a new OtpInteractor.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.auth.otp.IOtpRepository
import mob.exchange.tech.conn.domain.interactors.auth.otp.IOtpInteractor
import mob.exchange.tech.conn.domain.interactors.auth.otp.OtpInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object OtpInteractorDefinition : Function2<Scope, DefinitionParameters, IOtpInteractor> {
    /**
     * Params is unused, and the repository must be registered in the scope.
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): IOtpInteractor {
        return OtpInteractor(
            scope.get<IOtpRepository>(),
        )
    }
}
