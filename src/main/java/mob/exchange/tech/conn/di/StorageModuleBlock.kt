/*
 * Module block that registers two singleton KYC photo stores of the same interface, told apart
 * only by named qualifiers.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.kyc.identity.filestorage.IKycPhotoStorage
import mob.exchange.tech.conn.data.repository.kyc.identity.filestorage.KycPhotoStorage
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.qualifier.named

object StorageModuleBlock: (Module) -> Unit {

    override fun invoke(module: Module) {
        // Qualifier and constructor argument share one string, so consumers must request the store
        // with that same named qualifier.
        module.single<IKycPhotoStorage>(named("kycDownloadedFiles")) {
            KycPhotoStorage(androidContext(), "kycDownloadedFiles")
        }
        module.single<IKycPhotoStorage>(named("kycUploadedFiles")) {
            KycPhotoStorage(androidContext(), "kycUploadedFiles")
        }
    }
}
