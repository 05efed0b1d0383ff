/*
 * Assembles an OtpDescriptionViewModel from an IOtpInteractor and an OtpCreationCache, both taken
 * from the scope Koin passes to invoke.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.auth.otp.OtpCreationCache
import mob.exchange.tech.conn.domain.interactors.auth.otp.IOtpInteractor
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.decription.OtpDescriptionViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Uses the same dependency pair and order as the confirm-saving definition: the constructor takes
 * the interactor first, then the cache.
 */
internal object OtpDescriptionViewModelDefinition : Function2<Scope, DefinitionParameters, OtpDescriptionViewModel> {
    /**
     * Bean definition behind [OtpDescriptionViewModel]
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): OtpDescriptionViewModel =
        OtpDescriptionViewModel(scope.get<IOtpInteractor>(), scope.get<OtpCreationCache>())
}
