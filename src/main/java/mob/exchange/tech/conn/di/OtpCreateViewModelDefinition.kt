/*
 * Resolves an OtpCreationCache from the Koin scope and hands it to a new OtpCreateViewModel, which
 * needs nothing else to be built.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.auth.otp.OtpCreationCache
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.OtpCreateViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object OtpCreateViewModelDefinition : Function2<Scope, DefinitionParameters, OtpCreateViewModel> {
    /**
     * Bean definition behind [OtpCreateViewModel]
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): OtpCreateViewModel =
        OtpCreateViewModel(scope.get<OtpCreationCache>())
}
