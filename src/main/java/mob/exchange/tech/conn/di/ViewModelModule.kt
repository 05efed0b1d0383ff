/*
 * Declares the Koin module that tells the container how to build the app's screen ViewModels. Each
 * entry is a viewModel definition whose lambda passes its Scope (this) and the call-site
 * parameters (it) to a separate top-level definition or factory function, so each ViewModel's
 * dependency wiring lives outside this module. Some types are registered several times, each under
 * a different named qualifier, and a caller must ask for the matching qualifier to get the variant
 * it wants. None of the lambdas run until the module is loaded into Koin and a ViewModel is
 * requested.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.ui.MainActivityViewModel
import mob.exchange.tech.conn.ui.camera.CameraViewModel
import mob.exchange.tech.conn.ui.fragments.account.AccountViewModel
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.login.LoginViewModel
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.signup.registration.RegistrationViewModel
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.signup.resend.RegistrationResendViewModel
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.signup.verify.RegistrationVerificationViewModel
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.OtpCreateViewModel
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.backup_code.OtpBackupCodeViewModel
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.confirm_saving.OtpConfirmSavingViewModel
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.decription.OtpDescriptionViewModel
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.saving.OtpSavingViewModel
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.verification.OtpVerificationViewModel
import mob.exchange.tech.conn.ui.fragments.auth.otp.login.LoginOtpViewModel
import mob.exchange.tech.conn.ui.fragments.auth.otp.manage.ManageOtpViewModel
import mob.exchange.tech.conn.ui.fragments.auth.otp.manage.confirm.ConfirmDeleteOtpViewModel
import mob.exchange.tech.conn.ui.fragments.auth.password.change.ChangePasswordViewModel
import mob.exchange.tech.conn.ui.fragments.auth.password.recovery.email.RecoveryInputEmailViewModel
import mob.exchange.tech.conn.ui.fragments.auth.password.recovery.new_password.RecoveryNewPasswordViewModel
import mob.exchange.tech.conn.ui.fragments.auth.password.recovery.resend.RecoveryConfirmationViewModel
import mob.exchange.tech.conn.ui.fragments.auth.pin.PinViewModel
import mob.exchange.tech.conn.ui.fragments.charts.symboldetail.SymbolDetailViewModel
import mob.exchange.tech.conn.ui.fragments.converter.ConverterViewModel
import mob.exchange.tech.conn.ui.fragments.currency.detail.CurrencyDetailViewModel
import mob.exchange.tech.conn.ui.fragments.currency.select_currency.CurrencyListViewModel
import mob.exchange.tech.conn.ui.fragments.home.view.settings.SettingsViewModel
import mob.exchange.tech.conn.ui.fragments.home.viewmodel.HomeTabBaseViewModel
import mob.exchange.tech.conn.ui.fragments.kyc.proof_of_address.KycProofOfAddressViewModel
import mob.exchange.tech.conn.ui.fragments.kyc.select_country.SelectCountryKycViewModel
import mob.exchange.tech.conn.ui.fragments.kyc.start.KycStartViewModel
import mob.exchange.tech.conn.ui.fragments.kyc.steps.address.KycAddressViewModel
import mob.exchange.tech.conn.ui.fragments.kyc.steps.identity.KycIdentityViewModel
import mob.exchange.tech.conn.ui.fragments.kyc.steps.mobile.input.KycInputMobileViewModel
import mob.exchange.tech.conn.ui.fragments.kyc.steps.mobile.verify.KycVerifyMobileViewModel
import mob.exchange.tech.conn.ui.fragments.kyc.steps.person.KycPersonViewModel
import mob.exchange.tech.conn.ui.fragments.kyc.verification.KycVerificationViewModel
import mob.exchange.tech.conn.ui.fragments.margin.select_margin.SelectMarginViewModel
import mob.exchange.tech.conn.ui.fragments.margin.transfer.TransferMarginViewModel
import mob.exchange.tech.conn.ui.fragments.markets.MarketsViewModel
import mob.exchange.tech.conn.ui.fragments.orderbook.OrderBookViewModel
import mob.exchange.tech.conn.ui.fragments.reports.tabs.order.active.ActiveOrdersViewModel
import mob.exchange.tech.conn.ui.fragments.reports.tabs.order.filled.FilledOrdersViewModel
import mob.exchange.tech.conn.ui.fragments.reports.tabs.position.PositionsViewModel
import mob.exchange.tech.conn.ui.fragments.reports.tabs.trade.TradesHistoryViewModel
import mob.exchange.tech.conn.ui.fragments.trades.buy_sell.BuySellViewModel
import mob.exchange.tech.conn.ui.fragments.trades.futures.FuturesExchangeViewModel
import mob.exchange.tech.conn.ui.fragments.trades.futures.leverage.LeverageViewModel
import mob.exchange.tech.conn.ui.fragments.trades.margin.MarginExchangeViewModel
import mob.exchange.tech.conn.ui.fragments.trades.margin.position.MarginPositionViewModel
import mob.exchange.tech.conn.ui.fragments.transfer.TransferViewModel

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The module block only records definitions. A lambda below runs only when Koin has to create a
 * new instance for a ViewModelStoreOwner that asks for that type and qualifier. An owner that
 * already holds an instance gets that same one back.
 */
val viewModelModule = module {

    // The suppression covers only this statement. The explicit type argument keys the registration
    // on HomeTabBaseViewModel itself. Without it, Koin would take the key from the return type
    // that the definition function declares.
    @Suppress("RemoveExplicitTypeArguments")
    viewModel<HomeTabBaseViewModel>(named(HomeTabViewModelTag.BASE.name)) {
        // In this and every entry below, this is the Koin Scope used to resolve further
        // dependencies. It is the parameter holder filled at the lookup, for example through
        // parametersOf. Both are passed on unchanged.
        HomeTabViewModelDefinition(this, it)
    }

    // This uses the same type as the BASE entry but a different qualifier string, so the two
    // coexist. A lookup must name BASE or FAVORITE, because a lookup by type alone matches
    // neither.
    viewModel<HomeTabBaseViewModel>(named(HomeTabViewModelTag.FAVORITE.name)) {
        HomeTabFavoriteViewModelDefinition(this, it)
    }

    // This has no qualifier, so it is the only SettingsViewModel definition here and it is found
    // by type alone.
    viewModel<SettingsViewModel>{
        SettingsViewModelDefinition(this, it)
    }

    viewModel<SymbolDetailViewModel> {
        SymbolDetailViewModelDefinition(this, it)
    }

    // From here on, some entries call a function ending in Factory rather than Definition. The
    // call shape is the same in both cases, with the scope and the parameters.
    viewModel<MainActivityViewModel> {
        MainActivityViewModelFactory(this, it)
    }

    viewModel<ConfirmDeleteOtpViewModel> {
        ConfirmDeleteOtpViewModelFactory(this, it)
    }

    viewModel<AccountViewModel> {
        AccountViewModelFactory(this, it)
    }

    viewModel<ConverterViewModel> {
        ConverterViewModelFactory(this, it)
    }

    viewModel<OrderBookViewModel> {
        OrderBookViewModelFactory(this, it)
    }

    // The login, registration, OTP, recovery and PIN entries that follow are each registered once
    // without a qualifier. A second unqualified definition of one of these types would collide
    // with the first.
    viewModel<LoginViewModel> {
        LoginViewModelDefinition(this, it)
    }

    viewModel<LoginOtpViewModel> {
        LoginOtpViewModelDefinition(this, it)
    }

    viewModel<RegistrationViewModel> {
        RegistrationViewModelDefinition(this, it)
    }

    viewModel<RegistrationResendViewModel> {
        RegistrationResendViewModelDefinition(this, it)
    }

    viewModel<RegistrationVerificationViewModel> {
        RegistrationVerificationViewModelDefinition(this, it)
    }

    viewModel<OtpDescriptionViewModel> {
        OtpDescriptionViewModelDefinition(this, it)
    }

    viewModel<OtpBackupCodeViewModel> {
        OtpBackupCodeViewModelDefinition(this, it)
    }

    viewModel<OtpSavingViewModel> {
        OtpSavingViewModelDefinition(this, it)
    }

    viewModel<OtpConfirmSavingViewModel> {
        OtpConfirmSavingViewModelDefinition(this, it)
    }

    viewModel<OtpVerificationViewModel> {
        OtpVerificationViewModelDefinition(this, it)
    }

    viewModel<OtpCreateViewModel> {
        OtpCreateViewModelDefinition(this, it)
    }

    viewModel<ManageOtpViewModel> {
        ManageOtpViewModelDefinition(this, it)
    }

    viewModel<RecoveryInputEmailViewModel> {
        RecoveryInputEmailViewModelDefinition(this, it)
    }

    viewModel<RecoveryConfirmationViewModel> {
        RecoveryConfirmationViewModelDefinition(this, it)
    }

    viewModel<RecoveryNewPasswordViewModel> {
        RecoveryNewPasswordViewModelDefinition(this, it)
    }

    viewModel<ChangePasswordViewModel> {
        ChangePasswordViewModelDefinition(this, it)
    }

    viewModel<PinViewModel> {
        PinViewModelDefinition(this, it)
    }

    // There are two CurrencyListViewModel variants, told apart by the names VM_DEPOSIT and VM_ALL.
    // For example, a lookup with named(CurrencyListViewModelTag.VM_DEPOSIT.name) gets the instance
    // built by CurrencyListDepositViewModelDefinition.
    viewModel<CurrencyListViewModel>(named(CurrencyListViewModelTag.VM_DEPOSIT.name)) {
        CurrencyListDepositViewModelDefinition(this, it)
    }

    viewModel<CurrencyListViewModel>(named(CurrencyListViewModelTag.VM_ALL.name)) {
        CurrencyListAllViewModelDefinition(this, it)
    }

    // MarketsViewModel follows the same pattern, with FUTURESVM and SPOTVM choosing between the
    // futures and spot definition functions.
    viewModel<MarketsViewModel>(named(MarketsViewModelTag.FUTURESVM.name)) {
        MarketsFuturesViewModelDefinition(this, it)
    }

    viewModel<MarketsViewModel>(named(MarketsViewModelTag.SPOTVM.name)) {
        MarketsSpotViewModelDefinition(this, it)
    }

    viewModel<CurrencyDetailViewModel> {
        CurrencyDetailViewModelDefinition(this, it)
    }

    viewModel<SelectMarginViewModel> {
        SelectMarginViewModelDefinition(this, it)
    }

    // The KYC entries through KycProofOfAddressViewModel are all unqualified single registrations.
    viewModel<KycStartViewModel> {
        KycStartViewModelDefinition(this, it)
    }

    viewModel<KycInputMobileViewModel> {
        KycInputMobileViewModelDefinition(this, it)
    }

    viewModel<KycVerifyMobileViewModel> {
        KycVerifyMobileViewModelDefinition(this, it)
    }

    viewModel<SelectCountryKycViewModel> {
        SelectCountryKycViewModelDefinition(this, it)
    }

    viewModel<KycPersonViewModel> {
        KycPersonViewModelDefinition(this, it)
    }

    viewModel<KycAddressViewModel> {
        KycAddressViewModelDefinition(this, it)
    }

    viewModel<KycIdentityViewModel> {
        KycIdentityViewModelDefinition(this, it)
    }

    viewModel<KycVerificationViewModel> {
        KycVerificationViewModelDefinition(this, it)
    }

    viewModel<KycProofOfAddressViewModel> {
        KycProofOfAddressViewModelDefinition(this, it)
    }

    // Its definition takes nothing from the container and reads no call-site parameters.
    viewModel<CameraViewModel> {
        CameraViewModelDefinition(this, it)
    }

    // MarginExchangeViewModel has one unqualified definition, separate from the margin
    // BuySellViewModel variant registered below.
    viewModel<MarginExchangeViewModel> {
        MarginExchangeViewModelDefinition(this, it)
    }

    // These qualifiers come from the value property of BuySellViewModelTag, not from name as the
    // tags above do. A lookup must build named() from that same value string to reach one of the
    // three entries.
    viewModel<BuySellViewModel>(named(BuySellViewModelTag.MARGIN.value)) {
        MarginBuySellViewModelDefinition(this, it)
    }

    viewModel<BuySellViewModel>(named(BuySellViewModelTag.SPOT.value)) {
        // SPOT maps to SpotBuySellViewModelDefinition. All three BuySellViewModel entries share
        // the type and differ only in the qualifier string.
        SpotBuySellViewModelDefinition(this, it)
    }

    viewModel<BuySellViewModel>(named(BuySellViewModelTag.FUTURES.value)) {
        // FUTURES maps to its own definition function, so the futures screen and the futures
        // markets list each need their own tag at lookup.
        FuturesBuySellViewModelDefinition(this, it)
    }

    viewModel<MarginPositionViewModel> {
        MarginPositionViewModelDefinition(this, it)
    }

    viewModel<TransferMarginViewModel> {
        TransferMarginViewModelDefinition(this, it)
    }

    // PositionsViewModel has no qualifier, unlike the two report tabs that follow.
    viewModel<PositionsViewModel> {
        PositionsViewModelFactory(this, it)
    }

    // The names come from ReportPaginationViewModelTag. Lookups must use the same tag string to
    // reach these definitions.
    viewModel<TradesHistoryViewModel>(named(ReportPaginationViewModelTag.TRADE.tag)) {
        TradesHistoryViewModelFactory(this, it)
    }

    viewModel<FilledOrdersViewModel>(named(ReportPaginationViewModelTag.FILLED_ORDER.tag)) {
        // The FILLED_ORDER tag gives FilledOrdersViewModel its own named entry. A lookup with the
        // TRADE tag looks for that name under FilledOrdersViewModel and does not match this entry.
        FilledOrdersViewModelFactory(this, it)
    }

    // ActiveOrdersViewModel is registered without a qualifier, so it is requested by type alone
    // even though it sits beside the tagged report tabs.
    viewModel<ActiveOrdersViewModel> {
        ActiveOrdersViewModelFactory(this, it)
    }

    viewModel<FuturesExchangeViewModel> {
        // FuturesExchangeViewModel is registered once and without a qualifier.
        FuturesExchangeViewModelFactory(this, it)
    }

    viewModel<TransferViewModel> {
        TransferViewModelFactory(this, it)
    }

    // LeverageViewModel, the last entry, is also a single unqualified registration, built by
    // LeverageViewModelFactory from the same scope and parameters as every other entry.
    viewModel<LeverageViewModel> {
        LeverageViewModelFactory(this, it)
    }

}
