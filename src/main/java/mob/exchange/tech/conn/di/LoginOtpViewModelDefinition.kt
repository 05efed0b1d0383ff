/*
 * Constructs a LoginOtpViewModel by resolving its ILoginInteractor from the Koin scope; a new
 * instance is built on each invoke, and scope.get throws if no interactor is registered.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.auth.login.ILoginInteractor
import mob.exchange.tech.conn.ui.fragments.auth.otp.login.LoginOtpViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LoginOtpViewModelDefinition : Function2<Scope, DefinitionParameters, LoginOtpViewModel> {
    /**
     * Bean definition behind [LoginOtpViewModel]
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LoginOtpViewModel =
        LoginOtpViewModel(scope.get<ILoginInteractor>())
}
