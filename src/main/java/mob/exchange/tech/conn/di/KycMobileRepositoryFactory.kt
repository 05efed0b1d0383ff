/*
 * Creates a KycMobileRepository for Koin. The api argument is looked up in the scope when the
 * repository is built, so its definition must be reachable from that scope or resolution fails.
 */
package mob.exchange.tech.conn.di

import kotlin.jvm.functions.Function2

import mob.exchange.tech.conn.data.repository.kyc.mobile.IKycMobileRepository
import mob.exchange.tech.conn.data.repository.kyc.mobile.KycMobileRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object KycMobileRepositoryFactory : Function2<Scope, DefinitionParameters, IKycMobileRepository> {

    override fun invoke(scope: Scope, params: DefinitionParameters): IKycMobileRepository {
        return KycMobileRepository(
            api = scope.get(),
        )
    }

}
