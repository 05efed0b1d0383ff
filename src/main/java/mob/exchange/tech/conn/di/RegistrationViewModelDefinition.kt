/*
 * Creates a RegistrationViewModel from an ISignUpInteractor and an ILoginInteractor resolved from
 * the Koin scope, using the same dependency pair as the registration verification definition.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.auth.login.ILoginInteractor
import mob.exchange.tech.conn.domain.interactors.auth.signup.ISignUpInteractor
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.signup.registration.RegistrationViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * A new view model is returned on each invoke; any caching is left to how this definition is
 * registered.
 */
internal object RegistrationViewModelDefinition : Function2<Scope, DefinitionParameters, RegistrationViewModel> {
    /**
     * Bean definition behind [RegistrationViewModel]
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): RegistrationViewModel =
        RegistrationViewModel(scope.get<ISignUpInteractor>(), scope.get<ILoginInteractor>())
}
