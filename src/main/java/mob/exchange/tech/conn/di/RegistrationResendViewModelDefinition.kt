/*
 * Builds a RegistrationResendViewModel for Koin from an ISignUpInteractor looked up in the scope
 * passed to invoke; it needs no login interactor, unlike the registration and verification
 * definitions.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.auth.signup.ISignUpInteractor
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.signup.resend.RegistrationResendViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RegistrationResendViewModelDefinition :
    Function2<Scope, DefinitionParameters, RegistrationResendViewModel> {
    /**
     * Bean definition behind [RegistrationResendViewModel]
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): RegistrationResendViewModel =
        RegistrationResendViewModel(scope.get<ISignUpInteractor>())
}
