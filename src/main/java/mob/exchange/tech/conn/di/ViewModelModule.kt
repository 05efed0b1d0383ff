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

import org.koin.android.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Koin module that builds every screen ViewModel. Each plain get() is resolved by type from the
 * other loaded modules, so a constructor needing a type that no module provides fails only when
 * that ViewModel is first requested, not at startup.
 */
val viewModelModule = module {

    // Keeps the explicit type argument that the IDE would mark as redundant, so the bound type
    // stays visible next to the qualifier.
    @Suppress("RemoveExplicitTypeArguments")
    viewModel<HomeTabBaseViewModel>(named(HomeTabViewModelTag.BASE.name)) {
        HomeTabBaseViewModel(get())
    }

    // Fetching with this name gives a HomeTabBaseViewModel kept apart from the BASE one, so state
    // in one tab does not leak into the other.
    viewModel<HomeTabBaseViewModel>(named(HomeTabViewModelTag.FAVORITE.name)) {
        HomeTabBaseViewModel(get())
    }

    viewModel<SettingsViewModel>{
        SettingsViewModel(get(), get())
    }

    viewModel<SymbolDetailViewModel> {
        SymbolDetailViewModel(get())
    }

    viewModel<MainActivityViewModel> {
        MainActivityViewModel(get(), get())
    }

    viewModel<ConfirmDeleteOtpViewModel> {
        ConfirmDeleteOtpViewModel(get(), get(), get())
    }

    viewModel<AccountViewModel> {
        AccountViewModel(get(), get())
    }

    viewModel<ConverterViewModel> {
        ConverterViewModel(get())
    }

    viewModel<OrderBookViewModel> {
        OrderBookViewModel(get(), get())
    }

    viewModel<LoginViewModel> {
        LoginViewModel(get(), get(), get(),get())
    }

    viewModel<LoginOtpViewModel> {
        LoginOtpViewModel(get(), get(), get(),get())
    }

    viewModel<RegistrationViewModel> {
        RegistrationViewModel(get())
    }

    viewModel<RegistrationResendViewModel> {
        RegistrationResendViewModel(get())
    }

    viewModel<RegistrationVerificationViewModel> {
        RegistrationVerificationViewModel(get())
    }

    viewModel<OtpDescriptionViewModel> {
        OtpDescriptionViewModel(get())
    }

    viewModel<OtpBackupCodeViewModel> {
        OtpBackupCodeViewModel(get())
    }

    viewModel<OtpSavingViewModel> {
        OtpSavingViewModel(get(), get())
    }

    viewModel<OtpConfirmSavingViewModel> {
        OtpConfirmSavingViewModel(get(), get())
    }

    viewModel<OtpVerificationViewModel> {
        OtpVerificationViewModel(get(), get())
    }

    viewModel<OtpCreateViewModel> {
        OtpCreateViewModel(get())
    }

    viewModel<ManageOtpViewModel> {
        ManageOtpViewModel(get(), get())
    }

    viewModel<RecoveryInputEmailViewModel> {
        RecoveryInputEmailViewModel(get())
    }

    viewModel<RecoveryConfirmationViewModel> {
        RecoveryConfirmationViewModel(get())
    }

    viewModel<RecoveryNewPasswordViewModel> {
        RecoveryNewPasswordViewModel(get())
    }

    viewModel<ChangePasswordViewModel> {
        ChangePasswordViewModel(get())
    }

    viewModel<PinViewModel> {
        PinViewModel(get(), get())
    }

    // The deposit list and the full list each keep their own state. A caller asking for
    // CurrencyListViewModel without a qualifier matches neither definition here.
    viewModel<CurrencyListViewModel>(named(CurrencyListViewModelTag.VM_DEPOSIT.name)) {
        CurrencyListViewModel(get())
    }

    viewModel<CurrencyListViewModel>(named(CurrencyListViewModelTag.VM_ALL.name)) {
        CurrencyListViewModel(get())
    }

    // The futures and spot market screens use separate instances so their data and filters stay
    // apart.
    viewModel<MarketsViewModel>(named(MarketsViewModelTag.FUTURESVM.name)) {
        MarketsViewModel(get())
    }

    viewModel<MarketsViewModel>(named(MarketsViewModelTag.SPOTVM.name)) {
        MarketsViewModel(get())
    }

    viewModel<CurrencyDetailViewModel> {
        CurrencyDetailViewModel(get())
    }

    viewModel<SelectMarginViewModel> {
        SelectMarginViewModel(get())
    }

    viewModel<KycStartViewModel> {
        KycStartViewModel(get(), get())
    }

    viewModel<KycInputMobileViewModel> {
        KycInputMobileViewModel(get(), get())
    }

    viewModel<KycVerifyMobileViewModel> {
        KycVerifyMobileViewModel(get(), get())
    }

    viewModel<SelectCountryKycViewModel> {
        SelectCountryKycViewModel(get(), get())
    }

    viewModel<KycPersonViewModel> {
        KycPersonViewModel(get(), get())
    }

    viewModel<KycAddressViewModel> {
        KycAddressViewModel(get(), get())
    }

    viewModel<KycIdentityViewModel> {
        KycIdentityViewModel(get(), get())
    }

    // it.get() reads from the parameters passed at the call site (the parametersOf list), not from
    // the container. Callers must pass a value of the expected type, or resolution throws when the
    // ViewModel is created.
    viewModel<KycVerificationViewModel> {
        KycVerificationViewModel(get(), it.get())
    }

    viewModel<KycProofOfAddressViewModel> {
        KycProofOfAddressViewModel(get(), it.get())
    }

    // The only dependency comes from the call-site parameters, so this ViewModel cannot be
    // obtained without passing one.
    viewModel<CameraViewModel> {
        CameraViewModel(it.get())
    }

    viewModel<MarginExchangeViewModel> {
        MarginExchangeViewModel(get(), get(), get(), get())
    }

    // Qualifiers here come from .value, while the others use the enum .name. A lookup must build
    // its name the same way, or it finds no definition.
    viewModel<BuySellViewModel>(named(BuySellViewModelTag.MARGIN.value)) {
        BuySellViewModel(get())
    }

    viewModel<BuySellViewModel>(named(BuySellViewModelTag.SPOT.value)) {
        BuySellViewModel(get())
    }

    viewModel<BuySellViewModel>(named(BuySellViewModelTag.FUTURES.value)) {
        BuySellViewModel(get())
    }

    viewModel<MarginPositionViewModel> {
        MarginPositionViewModel(get())
    }

    viewModel<TransferMarginViewModel> {
        TransferMarginViewModel(get())
    }

    viewModel<PositionsViewModel> {
        PositionsViewModel(get(), get(), get(), get())
    }

    // The names come from ReportPaginationViewModel tags. Lookups must use the same tag string to
    // reach these definitions.
    viewModel<TradesHistoryViewModel>(named(ReportPaginationViewModel.TRADE.tag)) {
        TradesHistoryViewModel(get())
    }

    viewModel<FilledOrdersViewModel>(named(ReportPaginationViewModel.FILLED_ORDER.tag)) {
        FilledOrdersViewModel(get())
    }

    // Unlike trades and filled orders, active orders and positions are registered without a
    // qualifier, so they must be requested unnamed.
    viewModel<ActiveOrdersViewModel> {
        ActiveOrdersViewModel(get(), get(), get(), get())
    }

    viewModel<FuturesExchangeViewModel> {
        FuturesExchangeViewModel(get())
    }

    viewModel<TransferViewModel> {
        TransferViewModel(get())
    }

    viewModel<LeverageViewModel> {
        LeverageViewModel(get())
    }

}
