/*
 * Supplies ConfirmDeleteOtpViewModel with the OTP interactor resolved from the Koin scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.auth.otp.IOtpInteractor
import mob.exchange.tech.conn.ui.fragments.auth.otp.manage.confirm.ConfirmDeleteOtpViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ConfirmDeleteOtpViewModelFactory : (Scope, DefinitionParameters) -> ConfirmDeleteOtpViewModel {
    /**
     * Ignores the definition parameters; construction fails if no IOtpInteractor definition is
     * reachable from this scope.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ConfirmDeleteOtpViewModel =
        ConfirmDeleteOtpViewModel(
            otpInteractor = scope.get<IOtpInteractor>()
        )
}
