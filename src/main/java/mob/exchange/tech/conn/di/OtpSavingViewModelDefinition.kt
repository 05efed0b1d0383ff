/*
 * Supplies Koin with an OtpSavingViewModel built on the OtpCreationCache found in the calling
 * scope, returning a freshly constructed instance on every invoke.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.auth.otp.OtpCreationCache
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.saving.OtpSavingViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object OtpSavingViewModelDefinition : Function2<Scope, DefinitionParameters, OtpSavingViewModel> {
    /**
     * Bean definition behind [OtpSavingViewModel]
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): OtpSavingViewModel =
        OtpSavingViewModel(scope.get<OtpCreationCache>())
}
