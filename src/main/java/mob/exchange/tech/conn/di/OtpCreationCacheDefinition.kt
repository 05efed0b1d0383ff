/*
 * Koin definition that hands out the OtpCreationCache object itself, so every resolution yields
 * that single instance and ignores the scope and parameters.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.auth.otp.OtpCreationCache
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object OtpCreationCacheDefinition : Function2<Scope, DefinitionParameters, OtpCreationCache> {

    override fun invoke(scope: Scope, params: DefinitionParameters): OtpCreationCache {
        return OtpCreationCache
    }
}
