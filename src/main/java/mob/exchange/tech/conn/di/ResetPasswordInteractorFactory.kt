/*
 * Supplies ResetPasswordInteractor under the IRecoveryPasswordInteractor type, so a request for
 * that interface gets this class; its one dependency resolves by type.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.auth.password.reset.IRecoveryPasswordInteractor
import mob.exchange.tech.conn.domain.interactors.auth.password.reset.ResetPasswordInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val ResetPasswordInteractorFactory: (Scope, DefinitionParameters) -> IRecoveryPasswordInteractor = { scope, _ ->
    ResetPasswordInteractor(
        scope.get()
    )
}
