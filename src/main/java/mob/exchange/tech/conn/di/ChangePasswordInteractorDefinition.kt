/*
 * Builds the password-change interactor for Koin. The object is a two-argument function that Koin
 * can call as a factory, and it pulls the password repository from the scope it is given.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.auth.password.IPasswordRepository
import mob.exchange.tech.conn.domain.interactors.auth.password.change.ChangePasswordInteractor
import mob.exchange.tech.conn.domain.interactors.auth.password.change.IChangePasswordInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ChangePasswordInteractorDefinition : Function2<Scope, DefinitionParameters, IChangePasswordInteractor> {
    /**
     * The params argument is ignored. IPasswordRepository must already be registered in the scope,
     * or resolution fails.
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): IChangePasswordInteractor =
        ChangePasswordInteractor(
            scope.get<IPasswordRepository>()
        )
}
