/*
 * Produces a LoginViewModel for Koin, asking the given scope for the ILoginInteractor it needs;
 * the login OTP definition uses the same interactor type, so both screens reach login logic
 * through one dependency type.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.auth.login.ILoginInteractor
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.login.LoginViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LoginViewModelDefinition : Function2<Scope, DefinitionParameters, LoginViewModel> {
    /**
     * Bean definition behind [LoginViewModel]
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LoginViewModel =
        LoginViewModel(scope.get<ILoginInteractor>())
}
