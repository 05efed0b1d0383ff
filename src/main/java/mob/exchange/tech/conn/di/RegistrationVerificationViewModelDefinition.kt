/*
 * Produces a RegistrationVerificationViewModel that depends on both the sign-up and login
 * interactors, each resolved from the Koin scope on every invoke.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.auth.login.ILoginInteractor
import mob.exchange.tech.conn.domain.interactors.auth.signup.ISignUpInteractor
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.signup.verify.RegistrationVerificationViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Arguments are positional: the sign-up interactor comes first, then the login interactor,
 * matching the view model constructor.
 */
internal object RegistrationVerificationViewModelDefinition :
    Function2<Scope, DefinitionParameters, RegistrationVerificationViewModel> {
    /**
     * Bean definition behind [RegistrationVerificationViewModel]
     */
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): RegistrationVerificationViewModel =
        RegistrationVerificationViewModel(scope.get<ISignUpInteractor>(), scope.get<ILoginInteractor>())
}
