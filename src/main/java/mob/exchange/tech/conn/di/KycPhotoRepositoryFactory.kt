/*
 * Koin definition for IKycPhotoRepository with two dependencies. The api is resolved by type, and
 * fileStorage is resolved under the kycDownloadedFiles qualifier, which must match the name used
 * when that storage was registered.
 */
package mob.exchange.tech.conn.di

import kotlin.jvm.functions.Function2

import mob.exchange.tech.conn.data.repository.kyc.identity.IKycPhotoRepository
import mob.exchange.tech.conn.data.repository.kyc.identity.KycPhotoRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object KycPhotoRepositoryFactory : Function2<Scope, DefinitionParameters, IKycPhotoRepository> {

    override fun invoke(scope: Scope, params: DefinitionParameters): IKycPhotoRepository {
        return KycPhotoRepository(
            api = scope.get(),
            fileStorage = scope.get(named("kycDownloadedFiles"))
        )
    }

}
