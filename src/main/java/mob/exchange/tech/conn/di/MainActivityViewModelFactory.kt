/*
 * Creates MainActivityViewModel, giving it the session interactor and the OTP interactor resolved
 * from the Koin scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.auth.otp.IOtpInteractor
import mob.exchange.tech.conn.domain.interactors.auth.session.ISessionInteractor
import mob.exchange.tech.conn.ui.MainActivityViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MainActivityViewModelFactory : (Scope, DefinitionParameters) -> MainActivityViewModel {
    /**
     * Both lookups use the scope passed by Koin; the parameters are left unused.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MainActivityViewModel =
        MainActivityViewModel(
            sessionInteractor = scope.get<ISessionInteractor>(),
            otpInteractor = scope.get<IOtpInteractor>()
        )
}
