package mob.exchange.tech.conn.di

import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Every Koin module of the app, for startKoin { modules(getAppComponents()) }.
 */
fun getAppComponents(): List<Module> = listOf(
    networkModule,
    utilsModule,
    module { StorageModuleBlock(this) },
    repositoryModule,
    interactorModule,
    viewModelModule
)
