/*
 * Builds an OtpVerificationViewModel whose single dependency, an IOtpInteractor, is fetched from
 * the Koin scope; unlike the other OTP creation definitions, it takes no OtpCreationCache.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.auth.otp.IOtpInteractor
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.verification.OtpVerificationViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object OtpVerificationViewModelDefinition :
    Function2<Scope, DefinitionParameters, OtpVerificationViewModel> {
    /**
     * Bean definition behind [OtpVerificationViewModel]
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): OtpVerificationViewModel =
        OtpVerificationViewModel(scope.get<IOtpInteractor>())
}
