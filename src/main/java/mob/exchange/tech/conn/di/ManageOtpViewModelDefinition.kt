/*
 * Gives Koin a factory for ManageOtpViewModel, whose only dependency, an IOtpInteractor, is looked
 * up in the scope handed to invoke each time a view model is requested.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.auth.otp.IOtpInteractor
import mob.exchange.tech.conn.ui.fragments.auth.otp.manage.ManageOtpViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ManageOtpViewModelDefinition : Function2<Scope, DefinitionParameters, ManageOtpViewModel> {
    /**
     * Bean definition behind [ManageOtpViewModel]
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ManageOtpViewModel =
        ManageOtpViewModel(scope.get<IOtpInteractor>())
}
