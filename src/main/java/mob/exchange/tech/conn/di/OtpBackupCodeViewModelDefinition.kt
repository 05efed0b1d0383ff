/*
 * Builds an OtpBackupCodeViewModel around the OtpCreationCache resolved from the Koin scope;
 * whether this cache is shared with the other OTP creation view models depends on how
 * OtpCreationCache is registered in that scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.auth.otp.OtpCreationCache
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.backup_code.OtpBackupCodeViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object OtpBackupCodeViewModelDefinition : Function2<Scope, DefinitionParameters, OtpBackupCodeViewModel> {
    /**
     * Bean definition behind [OtpBackupCodeViewModel]
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): OtpBackupCodeViewModel =
        OtpBackupCodeViewModel(scope.get<OtpCreationCache>())
}
