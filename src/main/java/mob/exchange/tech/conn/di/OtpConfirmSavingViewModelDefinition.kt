/*
 * Creates an OtpConfirmSavingViewModel from two scope lookups, an IOtpInteractor and an
 * OtpCreationCache.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.auth.otp.OtpCreationCache
import mob.exchange.tech.conn.domain.interactors.auth.otp.IOtpInteractor
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.confirm_saving.OtpConfirmSavingViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * The resolved values are passed positionally, so their order must match the view model
 * constructor; a missing registration for either type makes scope.get throw before the view model
 * is built.
 */
internal object OtpConfirmSavingViewModelDefinition :
    Function2<Scope, DefinitionParameters, OtpConfirmSavingViewModel> {
    /**
     * Bean definition behind [OtpConfirmSavingViewModel]
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): OtpConfirmSavingViewModel =
        OtpConfirmSavingViewModel(scope.get<IOtpInteractor>(), scope.get<OtpCreationCache>())
}
