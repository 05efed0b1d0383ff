package mob.exchange.tech.conn.di

import kotlinx.coroutines.CoroutineScope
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
 * definition takes the CoroutineScope as an injection parameter, so the first resolver must pass
 * parametersOf(scope); that first scope is the one the instance keeps for the rest of the process,
 * and later callers' scopes are ignored.
 */
val repositoryModule = module {

    // Markets
    single<IMarketsRepository>(named(RepoMerketsTag.FUTURESREPO.name)) { (scope: CoroutineScope) ->
        FuturesMarketsRepository(
            walletService = get(),
            futuresService = get(),
            coroutineScope = scope
        )
    }
    // Both market repositories share the IMarketsRepository type, so the qualifier is the only
    // thing that tells them apart; resolving IMarketsRepository without named(...) cannot pick
    // one. The qualifier is the enum constant's name, so renaming a RepoMerketsTag constant
    // changes the key.
    single<IMarketsRepository>(named(RepoMerketsTag.SPOTREPO.name)) { (scope: CoroutineScope) ->
        SpotMarketsRepository(countryService = get(),walletService = get(), futuresService = get(), coroutineScope = scope)
    }

    // Auth
    single<ILoginRepository> { (scope: CoroutineScope) -> LoginRepositoryImpl(get(), scope) }
    single<ISignupRepository> { (scope: CoroutineScope) -> SignupRepositoryImpl(get(), scope) }
    single<IPasswordRepository> { (scope: CoroutineScope) -> PasswordRepositoryImpl(get(), scope) }
    single<IOtpRepository> { (scope: CoroutineScope) -> OtpRepositoryImpl(get(), scope) }
    single<ISessionRepository> { (scope: CoroutineScope) -> SessionRepositoryImpl(get(), scope) }

    // Currencies list
    single<ICurrencyListRepository> {
        (scope: CoroutineScope) -> CurrencyListRepositoryImpl(walletService = get(), countryService = get(), coroutineScope = scope)
    }
    single<IKycIsoCountryRepository> { (scope: CoroutineScope) -> KycIsoCountryRepositoryImpl(get(), scope) }
    single<IKycRepository> { (scope: CoroutineScope) -> KycRepositoryImpl(get(), scope) }
    single<IKycStartRepository> { (scope: CoroutineScope) -> KycStartRepositoryImpl(client = get(), coroutineScope = scope) }
    single<IKycPersonRepository>() { (scope: CoroutineScope) -> KycPersonRepositoryImpl(get(), scope) }
    single<IKycMobileRepository> { (scope: CoroutineScope) -> KycMobileRepositoryImpl(get(), scope) }
    single<IKycAddressRepository> { (scope: CoroutineScope) -> KycAddressRepositoryImpl(get(), scope) }
    single<IKycPhotoRepository> { (scope: CoroutineScope) -> KycPhotoRepositoryImpl(get(), scope) }
    single<IKycVerificationRepository> { (scope: CoroutineScope) -> KycVerificationRepositoryImpl(get(), scope) }
    single<ICurrencyDetailRepository> { (scope: CoroutineScope) -> CurrencyDetailRepositoryImpl(get(), scope) }
    single<ICurrencyBalanceRepository> { (scope: CoroutineScope) -> CurrencyBalanceRepositoryImpl(get(), scope) }
    single<IConvertRepository> { (scope: CoroutineScope) -> ConvertRepositoryImpl(get(), scope) }
    single<IOrderBookRepository> { (scope: CoroutineScope) -> OrderBookRepositoryImpl(get(), scope) }

    single<ISymbolTickerRepository> { (scope: CoroutineScope) -> SymbolTickerRepositoryImpl(get(), scope) }
    single<IFuturesInfoRepository> { (scope: CoroutineScope) -> FuturesInfoRepositoryImpl(get(), scope) }
    // Same class and type as the FUTURES binding below, differing only in marketCode. The
    // qualifier keeps them as two separate singletons, so spot and futures balances never share
    // one instance.
    single<IBalanceRepository<MarginBalance>>(named(MarginBalanceTag.SPOT.tag)) { (scope: CoroutineScope) ->
        MarginBalanceRepository(accountService = get(), futuresService = get(), coroutineScope = scope, marketCode = MarketCode.SPOT)
    }

    single<IBalanceRepository<MarginBalance>>(named(MarginBalanceTag.FUTURES.tag)) { (scope: CoroutineScope) ->
        MarginBalanceRepository(accountService = get(), futuresService = get(), coroutineScope = scope, marketCode = MarketCode.FUTURES)
    }

    // IBalanceRepository is generic, but Koin keys on the erased class, so these BalanceResponse
    // bindings and the MarginBalance ones above share one key type; only the qualifier strings
    // keep them apart. The BalanceTag and MarginBalanceTag values must therefore never collide.
    single<IBalanceRepository<BalanceResponse>>(named(BalanceTag.SPOT.tag)) { (scope: CoroutineScope) ->
        BalanceRepository(walletService = get(), futuresService = get(), coroutineScope = scope, marketCode = MarketCode.SPOT)
    }

    single<IBalanceRepository<BalanceResponse>>(named(BalanceTag.FUTURES.tag)) { (scope: CoroutineScope) ->
        BalanceRepository(walletService = get(), futuresService = get(), coroutineScope = scope, marketCode = MarketCode.FUTURES)
    }

    single<ICommissionRepository> { (scope: CoroutineScope) -> CommissionRepository(futuresService = get(), coroutineScope = scope) }
    single<IConfigRepository> { (scope: CoroutineScope) -> ConfigRepositoryImpl(futuresService = get(), coroutineScope = scope) }
    // Three order-placement implementations share IPlaceOrderRepository, so callers must choose
    // one by PlaceOrderRepositoryTag. The futures variant gets no accountService.
    single<IPlaceOrderRepository>(named(PlaceOrderRepositoryTag.MARGIN.tag)) { (scope: CoroutineScope) ->
        MarginPlaceOrderRepository(accountService = get(), futuresService = get(),  coroutineScope = scope)
    }
    single<IPlaceOrderRepository>(named(PlaceOrderRepositoryTag.SPOT.tag)) { (scope: CoroutineScope) ->
        SpotPlaceOrderRepository(futuresService = get(), accountService = get(), coroutineScope = scope)
    }
    single<IPlaceOrderRepository>(named(PlaceOrderRepositoryTag.FUTURES.tag)) { (scope: CoroutineScope) ->
        FuturesPlaceOrderRepository(futuresService = get(),coroutineScope = scope)
    }

    single<IPositionsRepository> { (scope: CoroutineScope) -> PositionsRepositoryImpl(futuresService = get(), coroutineScope = scope) }

    // A singleton holding its own state, so every screen resolving it sees the same cache for as
    // long as the process lives.
    single<OtpCreationCache> { (scope: CoroutineScope) -> OtpCreationCache(coroutineScope = scope) }
    // The second argument is resolved positionally, so a change in the constructor's parameter
    // order changes what is injected here.
    single<ApiRightsStateScheduler> { (scope: CoroutineScope) -> ApiRightsStateScheduler(coroutineScope = scope, get()) }



    single<IMarginSymbolsRepository> {
        (scope: CoroutineScope) ->
        MarginSymbolsRepositoryImpl(
            accountService = get(),
            coroutineScope = scope
        )
    }

    // The spot variant talks to accountService and the futures variant to futuresService; both are
    // keyed by SetAccountRepositoryTag.
    single<ISetAccountRepository>(named(SetAccountRepositoryTag.SPOT.tag)) { (scope: CoroutineScope) ->
        SpotSetAccountRepository(
            accountService = get(),
            coroutineScope = scope
        )
    }
    single<ISetAccountRepository>(named(SetAccountRepositoryTag.FUTURES.tag)){ (scope: CoroutineScope) ->
        FuturesSetAccountRepository(
            futuresService = get(),
            coroutineScope = scope
        )
    }

    single<ITradeHistoryRepository> {
        (scope: CoroutineScope) ->
        TradeHistoryRepository(futuresService = get(), coroutineScope = scope)
    }

    // Qualified by ReportOrdersTag.name rather than a tag property, like the market repositories;
    // a lookup must use the same form of the key.
    single<IOrderReportRepository>(named(ReportOrdersTag.FILLED.name)) { (scope: CoroutineScope) ->
        FilledOrderReportRepository(futuresService = get(), coroutineScope = scope)
    }
    single<IOrderReportRepository>(named(ReportOrdersTag.ACTIVE.name)) { (scope: CoroutineScope) ->
        ActiveOrderReportRepository(futuresService = get(), coroutineScope = scope)
    }

    single<ICancelOrderRepository> {
        (scope: CoroutineScope) -> CancelOrderRepository(
            futuresService = get(),
            coroutineScope = scope
        )
    }
    single<IFeeRepository> {
        (scope: CoroutineScope) -> FeeRepository(
            gatewayService = get(),
            futuresService = get(),
            coroutineScope = scope
        )
    }
    // One class serves both markets and is split only by marketCode and the MarginAccountTag
    // qualifier.
    single<IMarginAccountRepository>(named(MarginAccountTag.SPOT.tag)) { (scope: CoroutineScope) ->
        MarginAccountRepository(
            futuresService = get(),
            marketCode = MarketCode.SPOT,
            coroutineScope = scope
        )
    }
    single<IMarginAccountRepository>(named(MarginAccountTag.FUTURES.tag)) { (scope: CoroutineScope) ->
        MarginAccountRepository(
            futuresService = get(),
            marketCode = MarketCode.FUTURES,
            coroutineScope = scope
        )
    }

    single<ISymbolRepository> {
        (scope: CoroutineScope) ->
        SymbolRepositoryImpl(
            gatewayService = get(),
            coroutineScope = scope
        )
    }


}
