/*
 * Declares the Koin module that binds repository interfaces, plus an OTP creation cache and an
 * API-rights scheduler, to implementations for dependency injection. Each entry is a singleton
 * whose definition function in this package receives the Koin scope (this) and the lookup
 * parameters (it), so a definition can resolve its own dependencies from the same container.
 * Interfaces with more than one implementation, such as markets, balances, order placement,
 * account setting, margin accounts and order reports, are told apart by a string qualifier built
 * from a tag constant. Callers must ask with that same qualifier. The module has no effect until
 * it is loaded into a Koin application.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.network.rest.dto.BalanceResponse
import mob.exchange.tech.conn.data.repository.auth.login.ILoginRepository
import mob.exchange.tech.conn.data.repository.auth.otp.IOtpRepository
import mob.exchange.tech.conn.data.repository.auth.otp.OtpCreationCache
import mob.exchange.tech.conn.data.repository.auth.password.IPasswordRepository
import mob.exchange.tech.conn.data.repository.auth.session.ISessionRepository
import mob.exchange.tech.conn.data.repository.auth.signup.ISignupRepository
import mob.exchange.tech.conn.data.repository.currency.convert.IConvertRepository
import mob.exchange.tech.conn.data.repository.currency.currency_list.ICurrencyListRepository
import mob.exchange.tech.conn.data.repository.currency.detail.ICurrencyBalanceRepository
import mob.exchange.tech.conn.data.repository.currency.detail.ICurrencyDetailRepository
import mob.exchange.tech.conn.data.repository.currency.select_margin.IMarginSymbolsRepository
import mob.exchange.tech.conn.data.repository.kyc.IKycRepository
import mob.exchange.tech.conn.data.repository.kyc.address.IKycAddressRepository
import mob.exchange.tech.conn.data.repository.kyc.identity.IKycPhotoRepository
import mob.exchange.tech.conn.data.repository.kyc.iso_country.IKycIsoCountryRepository
import mob.exchange.tech.conn.data.repository.kyc.mobile.IKycMobileRepository
import mob.exchange.tech.conn.data.repository.kyc.person.IKycPersonRepository
import mob.exchange.tech.conn.data.repository.kyc.start.IKycStartRepository
import mob.exchange.tech.conn.data.repository.kyc.verification.IKycVerificationRepository
import mob.exchange.tech.conn.data.repository.margin.ISetAccountRepository
import mob.exchange.tech.conn.data.repository.markets.IMarketsRepository
import mob.exchange.tech.conn.data.repository.orderbook.IOrderBookRepository
import mob.exchange.tech.conn.data.repository.reports.order.ICancelOrderRepository
import mob.exchange.tech.conn.data.repository.reports.order.IFeeRepository
import mob.exchange.tech.conn.data.repository.reports.order.IOrderReportRepository
import mob.exchange.tech.conn.data.repository.reports.position.IPositionsRepository
import mob.exchange.tech.conn.data.repository.reports.trade.ITradeHistoryRepository
import mob.exchange.tech.conn.data.repository.symbol.ISymbolRepository
import mob.exchange.tech.conn.data.repository.trading.balance.IBalanceRepository
import mob.exchange.tech.conn.data.repository.trading.commission.ICommissionRepository
import mob.exchange.tech.conn.data.repository.trading.config.IConfigRepository
import mob.exchange.tech.conn.data.repository.trading.futuresInfo.IFuturesInfoRepository
import mob.exchange.tech.conn.data.repository.trading.margin_pair.IMarginAccountRepository
import mob.exchange.tech.conn.data.repository.trading.order.IPlaceOrderRepository
import mob.exchange.tech.conn.data.repository.trading.ticker.ISymbolTickerRepository
import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler
import mob.exchange.tech.conn.domain.models.margin.MarginBalance
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Koin module that binds each repository interface to its implementation as a singleton. Every
 * definition hands on to its definition object in this package, which builds the repository.
 */
val repositoryModule = module {

    // Markets
    single<IMarketsRepository>(named(RepoMerketsTag.FUTURESREPO.name)) { FuturesMarketsRepositoryFactory(this, it) }
    // These two market bindings build their qualifier from the tag constant's name property, while
    // most other qualified bindings here use its tag property. A lookup must build the string the
    // same way, or it finds no definition.
    single<IMarketsRepository>(named(RepoMerketsTag.SPOTREPO.name)) { MarketsRepositoryFactory(this, it) }

    // Auth
    single<ILoginRepository> { LoginDefinition(this, it) }
    // These are singletons, so the parameters passed at lookup (it) reach a definition only on the
    // resolution that creates the instance. Later lookups return the cached object, and any
    // parameters they pass are ignored.
    single<ISignupRepository> { SignupRepositoryDefinition(this, it) }
    single<IPasswordRepository> { PasswordRepositoryDefinition(this, it) }
    single<IOtpRepository> { OtpRepositoryDefinition(this, it) }
    single<ISessionRepository> { SessionRepositoryDefinition(this, it) }

    // Currencies list
    single<ICurrencyListRepository> { CurrencyListRepositoryDefinition(this, it) }
    // The KYC and currency bindings are unqualified, so each interface is keyed by its class
    // alone. A second unqualified single for the same interface in this container would compete
    // for that same key.
    single<IKycIsoCountryRepository> { KycIsoCountryRepositoryDefinition(this, it) }
    single<IKycRepository> { KycRepositoryFactory(this, it) }
    single<IKycStartRepository> { KycStartRepositoryFactory(this, it) }
    single<IKycPersonRepository>() { KycPersonRepositoryFactory(this, it) }
    single<IKycMobileRepository> { KycMobileRepositoryFactory(this, it) }
    single<IKycAddressRepository> { KycAddressRepositoryFactory(this, it) }
    single<IKycPhotoRepository> { KycPhotoRepositoryFactory(this, it) }
    single<IKycVerificationRepository> { KycVerificationRepositoryFactory(this, it) }
    single<ICurrencyDetailRepository> { CurrencyDetailRepositoryFactory(this, it) }
    single<ICurrencyBalanceRepository> { CurrencyBalanceRepositoryFactory(this, it) }
    single<IConvertRepository> { ConvertRepositoryFactory(this, it) }
    single<IOrderBookRepository> { OrderBookRepositoryFactory(this, it) }

    single<ISymbolTickerRepository> { SymbolTickerRepositoryFactory(this, it) }
    single<IFuturesInfoRepository> { FuturesInfoRepositoryFactory(this, it) }
    // Same class and type as the FUTURES binding below, differing only in the accounts cache. The
    // qualifier keeps them as two separate singletons, so spot and futures balances never share
    // one instance.
    single<IBalanceRepository<MarginBalance>>(named(MarginBalanceTag.SPOT.tag)) { MarginBalanceRepositoryFactory(this, it) }

    // Asking for IBalanceRepository<MarginBalance> without a qualifier matches neither the spot
    // nor the futures binding. The caller must pass named(MarginBalanceTag.FUTURES.tag) or the
    // spot tag.
    single<IBalanceRepository<MarginBalance>>(named(MarginBalanceTag.FUTURES.tag)) { MarginBalanceDefinition(this, it) }

    // Koin keys definitions by the erased class, so all four IBalanceRepository bindings share one
    // type key and differ only by qualifier string. If a BalanceTag tag ever equalled a
    // MarginBalanceTag tag, a MarginBalance binding and a BalanceResponse binding would land on
    // the same key.
    single<IBalanceRepository<BalanceResponse>>(named(BalanceTag.SPOT.tag)) { SpotBalanceDefinition(this, it) }

    single<IBalanceRepository<BalanceResponse>>(named(BalanceTag.FUTURES.tag)) { DerivativesBalanceDefinition(this, it) }

    single<ICommissionRepository> { TradingCommissionDefinition(this, it) }
    single<IConfigRepository> { ConfigDefinition(this, it) }
    // Three order-placement implementations share IPlaceOrderRepository, so callers must choose
    // one by PlaceOrderRepositoryTag.
    single<IPlaceOrderRepository>(named(PlaceOrderRepositoryTag.MARGIN.tag)) { MarginPlaceOrderDefinition(this, it) }
    single<IPlaceOrderRepository>(named(PlaceOrderRepositoryTag.SPOT.tag)) { SpotPlaceOrderDefinition(this, it) }
    // Each PlaceOrderRepositoryTag value resolves to its own instance. Injecting the margin tag
    // therefore never yields the spot or futures implementation.
    single<IPlaceOrderRepository>(named(PlaceOrderRepositoryTag.FUTURES.tag)) { FuturesPlaceOrderDefinition(this, it) }

    single<IPositionsRepository> { PositionsDefinition(this, it) }

    // As a singleton, the OTP creation cache is one object shared by every component that injects
    // it, for as long as the Koin application runs.
    single<OtpCreationCache> { OtpCreationCacheDefinition(this, it) }
    // The scheduler is likewise a single shared instance, so all its consumers observe the same
    // scheduler state.
    single<ApiRightsStateScheduler> { ApiRightsStateSchedulerDefinition(this, it) }



    single<IMarginSymbolsRepository> { MarginSymbolsDefinition(this, it) }

    // The spot variant reads the margin accounts cache and the futures variant the futures one; both
    // are keyed by SetAccountRepositoryTag.
    single<ISetAccountRepository>(named(SetAccountRepositoryTag.SPOT.tag)) { SetMarginAccountDefinition(this, it) }
    single<ISetAccountRepository>(named(SetAccountRepositoryTag.FUTURES.tag)){ SetDerivativesAccountDefinition(this, it) }

    single<ITradeHistoryRepository> { TradeHistoryDefinition(this, it) }

    // Filled and active order reports share IOrderReportRepository and, like the markets bindings,
    // are split by the name of a ReportOrdersTag constant.
    single<IOrderReportRepository>(named(ReportOrdersTag.FILLED.name)) { HistoryOrderReportRepositoryDefinition(this, it) }
    single<IOrderReportRepository>(named(ReportOrdersTag.ACTIVE.name)) { ActiveOrderReportRepositoryDefinition(this, it) }

    single<ICancelOrderRepository> { CancelOrderRepositoryDefinition(this, it) }
    single<IFeeRepository> { FeeRepositoryDefinition(this, it) }
    // One class serves both markets and is split only by the accounts cache and the MarginAccountTag
    // qualifier.
    single<IMarginAccountRepository>(named(MarginAccountTag.SPOT.tag)) { MarginAccountRepositoryDefinition(this, it) }
    single<IMarginAccountRepository>(named(MarginAccountTag.FUTURES.tag)) { FuturesAccountRepositoryDefinition(this, it) }

    // Singles in this module are not marked to be created at start, so each one is built on its
    // first request rather than when the module loads. A dependency that cannot be resolved inside
    // its definition therefore fails only at that first lookup.
    single<ISymbolRepository> { SymbolRepositoryDefinition(this, it) }


}
