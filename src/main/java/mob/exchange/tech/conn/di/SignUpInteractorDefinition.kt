/*
 * Builds a SignUpInteractor from the sign-up repository and the login repository, both taken from
 * the Koin scope passed to invoke.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.auth.login.ILoginRepository
import mob.exchange.tech.conn.data.repository.auth.signup.ISignupRepository
import mob.exchange.tech.conn.domain.interactors.auth.signup.ISignUpInteractor
import mob.exchange.tech.conn.domain.interactors.auth.signup.SignUpInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SignUpInteractorDefinition: (Scope, DefinitionParameters) -> ISignUpInteractor
{
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ISignUpInteractor
    {
        // The login repository is the same type LoginInteractorDefinition resolves, so both
        // interactors share one instance whenever that type is registered as a single.
        return SignUpInteractor(
            scope.get<ISignupRepository>(),
            scope.get<ILoginRepository>()
        )
    }
}
