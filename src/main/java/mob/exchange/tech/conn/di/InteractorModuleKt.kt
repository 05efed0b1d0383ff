/*
 * Registers the app's domain interactors with Koin, binding each interface to a top-level
 * definition function passed by reference, so this module only wires types while construction
 * happens in those functions. Entries declared with single give one shared instance per Koin
 * container, so any state it holds is seen by every consumer; entries declared with factory build
 * a new instance on each request. Where one interface has several implementations, a named
 * qualifier built from a tag object tells them apart, and a consumer must resolve with that same
 * qualifier to get the matching variant.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.account.IAccountInteractor
import mob.exchange.tech.conn.domain.interactors.auth.login.ILoginInteractor
import mob.exchange.tech.conn.domain.interactors.auth.otp.IOtpInteractor
import mob.exchange.tech.conn.domain.interactors.auth.password.change.IChangePasswordInteractor
import mob.exchange.tech.conn.domain.interactors.auth.password.reset.IRecoveryPasswordInteractor
import mob.exchange.tech.conn.domain.interactors.auth.session.ISessionInteractor
import mob.exchange.tech.conn.domain.interactors.auth.signup.ISignUpInteractor
import mob.exchange.tech.conn.domain.interactors.currency.converter.IConverterInteractor
import mob.exchange.tech.conn.domain.interactors.currency.currency_list.ICurrencyListInteractor
import mob.exchange.tech.conn.domain.interactors.currency.detail.ICurrencyDetailInteractor
import mob.exchange.tech.conn.domain.interactors.futuresInfo.IFuturesInfoInteractor
import mob.exchange.tech.conn.domain.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.domain.interactors.kyc.address.IKycAddressInteractor
import mob.exchange.tech.conn.domain.interactors.kyc.identity.IKycPhotoInteractor
import mob.exchange.tech.conn.domain.interactors.kyc.mobile.IKycMobileInteractor
import mob.exchange.tech.conn.domain.interactors.kyc.person.IKycPersonInteractor
import mob.exchange.tech.conn.domain.interactors.kyc.start.IKycStartInteractor
import mob.exchange.tech.conn.domain.interactors.kyc.verification.IKycVerificationInteractor
import mob.exchange.tech.conn.domain.interactors.margin.leverage.ILeverageInteractor
import mob.exchange.tech.conn.domain.interactors.margin.select.IMarginPairsInteractor
import mob.exchange.tech.conn.domain.interactors.margin.trasnfer.ITransferMarginInteractor
import mob.exchange.tech.conn.domain.interactors.markets.IMarketsInteractor
import mob.exchange.tech.conn.domain.interactors.orderbook.IOrderBookInteractor
import mob.exchange.tech.conn.domain.interactors.reports.IReportPaginationInteractor
import mob.exchange.tech.conn.domain.interactors.reports.orders.active.IActiveOrdersInteractor
import mob.exchange.tech.conn.domain.interactors.reports.position.IPositionsListInteractor
import mob.exchange.tech.conn.domain.interactors.reports.position.RiskInteractor
import mob.exchange.tech.conn.domain.interactors.reports.position.UnrlPnlInteractor
import mob.exchange.tech.conn.domain.interactors.trading.buy_sell.IBuySellInteractor
import mob.exchange.tech.conn.domain.interactors.trading.exchange.IExchangeInteractor
import mob.exchange.tech.conn.domain.interactors.trading.place_order.IPlaceOrderInteractor
import mob.exchange.tech.conn.domain.interactors.trading.position.IClosePositionInteractor
import mob.exchange.tech.conn.domain.interactors.trading.position.IPositionInteractor
import mob.exchange.tech.conn.ui.fragments.reports.tabs.order.OrderReport
import mob.exchange.tech.conn.ui.fragments.reports.tabs.trade.TradeReport

import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Every definition here is keyed by its declared interface type plus an optional qualifier, so
 * adding a second unqualified binding for an interface already listed would clash with the
 * existing one; give it a qualifier instead.
 */
val interactorModule = module {
    // Each function reference must fit Koin's definition shape (a scope receiver plus parameters,
    // returning the bound type); dependencies are resolved inside those functions, not here.
    single<ILoginInteractor> (definition = ::loginInteractorDefinition)
    single<ISignUpInteractor>(definition = ::signUpInteractorDefinition)
    single<IRecoveryPasswordInteractor>(definition = ::recoveryPasswordInteractorDefinition)
    single<IChangePasswordInteractor>(definition = ::changePasswordInteractorDefinition)
    single<IOtpInteractor>(definition = ::otpInteractorDefinition)


    single<ISessionInteractor>(definition = ::sessionInteractorDefinition)


    single<IKycStartInteractor>(definition = ::kycStartInteractorDefinition)
    single<IKycPersonInteractor>(definition = ::kycPersonInteractorDefinition)
    single<IKycMobileInteractor>(definition = ::kycMobileInteractorDefinition)
    single<IKycAddressInteractor>(definition = ::kycAddressInteractorDefinition)
    single<IKycPhotoInteractor>(definition = ::kycPhotoInteractorDefinition)
    single<IKycVerificationInteractor>(definition = ::kycVerificationInteractorDefinition)
    single<KycSessionInteractor>(definition = ::kycSessionInteractorDefinition)


    // Both currency-list variants share one interface, so the qualifier is the only key: a
    // consumer asking for ICurrencyListInteractor without named(CurrencyListInteractorTag.X.name)
    // will not receive either of these.
    single<ICurrencyListInteractor>(
        qualifier = named(name = CurrencyListInteractorTag.DEPOSIT.name),
        definition = ::currencyListDepositInteractorDefinition
    )
    single<ICurrencyListInteractor>(
        qualifier = named(name = CurrencyListInteractorTag.ALL.name),
        definition = ::currencyListAllInteractorDefinition
    )
    // Market qualifiers are built from the tag property, not name, so injection sites must use
    // MarketsInteractorTag.X.tag as well, or the lookup will not match.
    single<IMarketsInteractor>(
        qualifier = named(name = MarketsInteractorTag.FUTURES.tag),
        definition = ::marketsFuturesInteractorDefinition
    )
    single<IMarketsInteractor>(
        qualifier = named(name = MarketsInteractorTag.SPOT.tag),
        definition = ::marketsSpotInteractorDefinition
    )
    single<ICurrencyDetailInteractor>(definition = ::currencyDetailInteractorDefinition)
    single<IConverterInteractor> (definition = ::converterInteractorDefinition)

    // Declared as factory, so each screen or consumer that injects the order book interactor gets
    // its own instance and no state carries over between them.
    factory<IOrderBookInteractor> (definition = ::orderBookInteractorDefinition)

    factory<IExchangeInteractor> (definition = ::exchangeInteractorDefinition)
    factory<ILeverageInteractor> (definition = ::leverageInteractorDefinition)
    factory<IFuturesInfoInteractor>(definition = ::futuresInfoInteractorDefinition)

    // The three buy/sell variants are factories keyed by BuySellInteractorTag.X.value; each
    // resolution of, say, the MARGIN key yields a fresh margin implementation.
    factory<IBuySellInteractor>(
        qualifier = named(BuySellInteractorTag.MARGIN.value),
        definition = ::buySellMarginInteractorDefinition
    )
    factory<IBuySellInteractor>(
        qualifier = named(BuySellInteractorTag.FUTURES.value),
        definition = ::buySellFuturesInteractorDefinition
    )
    factory<IBuySellInteractor>(
        qualifier = named(BuySellInteractorTag.SPOT.value),
        definition = ::buySellSpotInteractorDefinition
    )

    // Unlike buy/sell, the place-order variants are singles, so all consumers of one tag share a
    // single instance for the life of the container, and the tag's tag property must match at the
    // injection site.
    single<IPlaceOrderInteractor>(
        qualifier = named(PlaceOrderInteractorTag.MARGIN.tag),
        definition = ::placeOrderMarginInteractorDefinition
    )
    single<IPlaceOrderInteractor>(
        qualifier = named(PlaceOrderInteractorTag.SPOT.tag),
        definition = ::placeOrderSpotInteractorDefinition
    )
    single<IPlaceOrderInteractor>(
        qualifier = named(PlaceOrderInteractorTag.FUTURES.tag),
        definition = ::placeOrderFuturesInteractorDefinition
    )

    single<IPositionsListInteractor>(definition = ::positionsListInteractorDefinition)
    single<IClosePositionInteractor>(definition = ::closePositionInteractorDefinition)
    single<IMarginPairsInteractor>(definition = ::marginPairsInteractorDefinition)
    single<IPositionInteractor>(definition = ::positionInteractorDefinition)
    // Transfer margin is the only margin interactor declared as a factory; the positions,
    // close-position, margin-pairs and position interactors above it are shared singles.
    factory<ITransferMarginInteractor>(definition = ::transferMarginInteractorDefinition)

    single<IAccountInteractor>(definition = ::accountInteractorDefinition)

    // On the JVM the type argument is erased and Koin keys by class, so
    // IReportPaginationInteractor<TradeReport> and <OrderReport> would collide without these
    // ReportPaginationTag qualifiers; requesting the wrong tag returns an instance typed for the
    // other report.
    single<IReportPaginationInteractor<TradeReport>>(
        qualifier = named(name = ReportPaginationTag.TRADE.name),
        definition = ::reportPaginationTradeInteractorDefinition
    )
    single<IReportPaginationInteractor<OrderReport>>(
        qualifier = named(name = ReportPaginationTag.FILLED_ORDER.name),
        definition = ::reportPaginationFilledOrderInteractorDefinition
    )
    single<IActiveOrdersInteractor>(definition = ::activeOrdersInteractorDefinition)

    // UnrlPnlInteractor and RiskInteractor are bound to their own concrete types rather than to
    // interfaces, so consumers inject them under those class types.
    single<UnrlPnlInteractor> (definition = ::unrlPnlInteractorDefinition)

    single<RiskInteractor>(definition = ::riskInteractorDefinition)
}
