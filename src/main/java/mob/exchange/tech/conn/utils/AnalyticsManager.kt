/*
 * Turns app events into Firebase Analytics log calls and passes throwables to Crashlytics. A
 * caller gives an Event constant and positional arguments to the public sendEvent. That method
 * picks the bundle keys for the event and reads each argument by position through the get*Param
 * helpers, which return null when the type doesn't match. It then hands the event name and bundle,
 * or no bundle, to the private sendEvent overloads, which call logEvent. Both Firebase instances
 * are read from App when the object first initializes, so App must have set them before
 * AnalyticsManager is first used.
 */
package mob.exchange.tech.conn.utils

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import mob.exchange.tech.conn.ui.App
import mob.exchange.tech.conn.ui.fragments.markets.sort.SortDirection
import mob.exchange.tech.conn.ui.fragments.markets.sort.SortEntity

/**
 * Stateless apart from the two Firebase handles, so calls need no particular order once the object
 * exists.
 */
object AnalyticsManager {

    /**
     * Copied from App once, at object initialization; a later reassignment of
     * App.firebaseAnalytics isn't seen here.
     */
    private val firebaseAnalytics: FirebaseAnalytics = App.firebaseAnalytics
    private val firebaseCrashlytics: FirebaseCrashlytics = App.firebaseCrashlytics

    /**
     * The meaning of args depends on the event: each branch below reads fixed positions. A branch
     * that reads args[n] needs at least n + 1 arguments, or the index throws
     * ArrayIndexOutOfBoundsException; the error-response branch is the one exception because its
     * reads sit inside a try.
     */
    fun sendEvent(event: Event, vararg args: Any?) {
        val bundle = Bundle()

        // Events without their own branch reach the else case and are logged by name with no
        // parameters, so any args passed for them are ignored.
        when (event) {
            Event.Commission -> {

            }

            Event.AuthLoginEye,
            Event.AuthSignupEye,
            Event.AuthResetPassEye,
            Event.SettingsChangePassCurrentEye,
            Event.SettingsChangePassNewEye -> {
                // Only a Boolean true gives "show". A null, a missing value that casts to null, or
                // a non-Boolean such as the String "true" gives "hide".
                val value = getBooleanParam(args[0])
                bundle.putString("visibility", if (value == true) "show" else "hide")
                sendEvent(event.eventName, bundle)
            }

            Event.KYC_Main_Start -> {
                // If args[0] isn't a String, getStringParam returns null and null is stored under
                // "state". Branches that add ?: "" store an empty string instead.
                bundle.putString("state", getStringParam(args[0]))
                sendEvent(event.eventName, bundle)
            }

            Event.KYCFinalExitKYC -> {
                // Same pattern: a String argument becomes the "kycStatus" value, and anything else
                // becomes null.
                bundle.putString("kycStatus", getStringParam(args[0]))
                sendEvent(event.eventName, bundle)
            }

            Event.KYCDocumentsIDInfo -> {
                // The ID-info and selfie-info events below share the "key" parameter name but are
                // logged under different event names.
                bundle.putString("key", getStringParam(args[0]))
                sendEvent(event.eventName, bundle)
            }

            Event.KYCDocumentsSelfieInfo -> {
                bundle.putString("key", getStringParam(args[0]))
                sendEvent(event.eventName, bundle)
            }

            Event.KYCInfoReqEdit,
            Event.KYCFinalEdit -> {
                // Two events share this branch and both record the edited entity under "entity".
                bundle.putString("entity", getStringParam(args[0]))
                sendEvent(event.eventName, bundle)
            }

            Event.SearchClickedAction -> {
                bundle.putString("where", getStringParam(args[0]))
                sendEvent(event.eventName, bundle)
            }

            Event.HomeMainTab -> {
                // The elvis default makes "tab_name" always hold a String, never null.
                bundle.putString("tab_name", getStringParam(args[0]) ?: "")
                sendEvent(event.eventName, bundle)
            }

            Event.ExchangeMainPercents -> {
                bundle.putString("percent", getStringParam(args[0]))
                sendEvent(event.eventName, bundle)
            }

            Event.MarketsMainFilterClicked -> {
                // These are hard casts with no try. A wrong type or a missing second argument
                // throws out of sendEvent, and nothing is logged.
                val entry = args[0] as SortEntity
                val direction = args[1] as SortDirection
                // The bundle gets the name properties of the two objects, not their toString
                // output.
                bundle.putString("entry", entry.name)
                bundle.putString("direction", direction.name)
                sendEvent(event.eventName, bundle)
            }

            Event.SuccessEnter2FA -> {
                // "setup" is taken as a caller-supplied String; this branch doesn't compute it.
                bundle.putString("setup", getStringParam(args[0]) ?: "")

                // The method is chosen from the code length alone. For example, "123456" (6 chars)
                // gives DigitCode, a 10-char code gives Backup, and "12345", a non-String or a
                // missing value (defaulted to "") gives Unknown.
                val code = getStringParam(args[1]) ?: ""
                bundle.putString("method", when {
                    code.length == 6 -> TwoFaParams.DIGIT_CODE.value
                    code.length > 6 -> TwoFaParams.BACKUP_CODE.value
                    else -> TwoFaParams.UNKNOWN.value
                })

                sendEvent(event.eventName, bundle)
            }

            Event.MarketsMainTab -> {
                bundle.putString("tab_name", getStringParam(args[0]) ?: "")
                sendEvent(event.eventName, bundle)
            }

            Event.SessionStart -> {
                // A missing or non-Boolean argument counts as not authenticated, so "auth" is
                // "no".
                val isAuth = getBooleanParam(args[0]) ?: false
                bundle.putString("auth", if (isAuth) SessionParams.YES.value else SessionParams.NO.value)
                sendEvent(event.eventName, bundle)
            }

            Event.MarketsMainItemClicked -> {
                bundle.putString("currencies", getStringParam(args[0]) ?: "")
                sendEvent(event.eventName, bundle)
            }

            Event.MarketsMainRemoveFromFavorite -> {
                // Unlike MarketsMainItemClicked above, there is no default here, so a non-String
                // argument stores null under "currencies".
                bundle.putString("currencies", getStringParam(args[0]))
                sendEvent(event.eventName, bundle)
            }

            Event.MarketsMainAddToFavorite -> {
                bundle.putString("currencies", getStringParam(args[0]))
                sendEvent(event.eventName, bundle)
            }

            Event.AccountPaymentHistoryTab -> {
                bundle.putString("tab_name", getStringParam(args[0]) ?: "")
                sendEvent(event.eventName, bundle)
            }

            Event.AccountMainCurrencyClicked -> {
                bundle.putString("currency", getStringParam(args[0]) ?: "")
                sendEvent(event.eventName, bundle)
            }

            Event.TradesMainOrderType -> {
                // The order type arrives as a String and is logged as given.
                bundle.putString("order_type", getStringParam(args[0]) ?: "")
                sendEvent(event.eventName, bundle)
            }

            Event.TradesMainNewOrder -> {
                bundle.putString("type", getStringParam(args[0]) ?: "")
                sendEvent(event.eventName, bundle)
            }

            Event.SymbolDetailOrderBookClicked,
            Event.SymbolDetailTimesAndSalesClicked,
            Event.SymbolDetailButtonBuyClicked,
            Event.SymbolDetailButtonSellClicked,
            Event.SymbolDetailOrderBookAskChoose -> {
                // The event name gets args[0] as a prefix, and no bundle is sent. For example,
                // "Home_" plus "Markets_Details_Book_Tap" logs "Home_Markets_Details_Book_Tap". A
                // non-String args[0] leaves the name without a prefix.
                sendEvent((getStringParam(args[0]) ?: "") + event.eventName)
            }

            Event.SymbolDetailButtonGoToTradingClicked -> {
                // A fresh Bundle is built inline, so the shared bundle declared above stays unused
                // on this path.
                sendEvent(event.eventName, Bundle().apply { putString("parent", getStringParam(args[0]) ?: "") })
            }

            Event.SymbolDetailAddToFavorite,
            Event.SymbolDetailRemoveFromFavorite -> {
                // Both arguments are used: args[0] is the name prefix, as in the branch above, and
                // args[1] fills "currencies". A call with only one argument throws on args[1].
                sendEvent((getStringParam(args[0]) ?: "") + event.eventName, Bundle().apply { putString("currencies", getStringParam(args[1])) })
            }

            Event.SymbolDetailGraphicTab -> {
                bundle.putString("graphic_name", getStringParam(args[1]))
            }

            Event.SymbolDetailIndicatorSelected -> {
                // Hard casts: both arguments must be Strings. The category becomes a suffix of the
                // event name, so "Exchange_Indicators_Settings_" with cat "Trend" logs
                // "Exchange_Indicators_Settings_Trend", with the indicator under "settings".
                val cat = args[0] as String
                val indicator = args[1] as String
                bundle.putString("settings", indicator)
                sendEvent(event.eventName + cat, bundle)
            }

            Event.SymbolDetailIndicatorsAll -> {
                // Hard cast: a non-String first argument throws ClassCastException out of
                // sendEvent.
                bundle.putString("indicators", args[0] as String)
                sendEvent(event.eventName, bundle)
            }

            Event.TimeLoadCharts,
            Event.TimeLoadOrderBook,
            Event.TimeLoadTimeAmpSales,
            Event.TimeLoadBalance -> {
                // getLongParam accepts only a boxed Long. An Int argument such as 150 fails the
                // cast and logs 0, so callers must pass 150L.
                bundle.putLong("time", getLongParam(args[0]) ?: 0)
                sendEvent(event.eventName, bundle)
            }

            Event.ExchangeStopPriceClicked -> {
                // Stored as a real Boolean value rather than a "show"/"hide" style string; a
                // missing or non-Boolean argument becomes false.
                bundle.putBoolean("is_checked", getBooleanParam(args[0]) ?: false)
                sendEvent(event.eventName, bundle)
            }

            Event.GlobalAddToFav, Event.GlobalRemoveFromFav -> {
                // Add and remove share one payload shape and differ only in event name.
                bundle.putString("currencies", getStringParam(args[0]))
                sendEvent(event.eventName, bundle)
            }

            Event.ErrorResponseRest, Event.ErrorResponseSocket, Event.ErrorWithdraw -> {
                // All three casts must succeed before anything is logged. A wrong type, fewer than
                // three arguments, or an exception from logEvent is caught, and the event is
                // dropped without logging.
                try {
                    val code = args[0] as Int
                    val message = args[1] as String
                    val from = args[2] as String
                    bundle.putInt("errorCode", code)
                    bundle.putString("message", message)
                    bundle.putString("from", from)
                    sendEvent(event.eventName, bundle)
                } catch (e: Exception) {

                }
            }

            else -> sendEvent(event.eventName)
        }
    }

    /**
     * Sends the throwable to Crashlytics as a recorded non-fatal exception; no analytics event is
     * logged.
     */
    fun sendException(t: Throwable) {
        firebaseCrashlytics.recordException(t)
    }

    /**
     * Any failed cast becomes null. A null input also gives null, because casting null to the
     * non-null String type throws and is caught.
     */
    private fun getStringParam(obj: Any?): String? {
        return try {
            obj as String
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Only java.lang.Long passes. Boxed Integer, Short or Double values fail the cast and return
     * null rather than being converted.
     */
    private fun getLongParam(obj: Any?): Long? {
        return try {
            obj as Long
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Same contract as the other helpers: only a real Boolean comes back, and everything else is
     * null.
     */
    private fun getBooleanParam(obj: Any?): Boolean? {
        return try {
            obj as Boolean
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Used by the fallback and prefix branches, where the event carries no parameters.
     */
    private fun sendEvent(event: String) {
        firebaseAnalytics.logEvent(event, null)
    }

    /**
     * All branches that carry parameters end here, with their bundle passed unchanged to logEvent.
     */
    private fun sendEvent(event: String, bundle: Bundle?) {
        firebaseAnalytics.logEvent(event, bundle)
    }

    /**
     * Page identifiers kept as strings through value; sendEvent in this object doesn't read them
     * itself.
     */
    enum class Params(val value: String) {
        HOME("home_page"),
        MARKETS("markets_page"),
        EXCHANGE("exchange_page"),
        CHART_PORTRAIT("chart_portrait"),
        CHART_LANDSCAPE("chart_landscape");
    }

    /**
     * eventName is the exact string sent to Firebase, except where a branch adds a prefix or
     * suffix to it.
     */
    enum class Event(val eventName: String) {

        //Authorization
        AuthorizationQRClicked("Auth_QR_Tap"),
        AuthorizationBtnConfirmClicked("Auth_Confirm_Btn"),
        AuthorizationUserAuthorized("Auth_Success"),
        AuthorizationSessionIsExpired("Auth_Session_Is_Expired"),
        AuthorizationTokenIsInvalid("Auth_Token_Is_Invalid"),
        AuthorizationOtpIsDisabled("Auth_Otp_Is_Disabled"),

        //Kyc
        KycSessionIsExpired("Kyc_Session_Is_Expired"),

        //Exchange
        ExchangeActiveOrdersClicked("Exchange_ActiveOrders_Tap"),
        /**
         * Logged with a Boolean "is_checked" parameter from args[0].
         */
        ExchangeStopPriceClicked("Exchange_StopPrice_Tap"),
        ExchangeBuyClicked("Exchange_Buy_Tap"),
        ExchangeSellClicked("Exchange_Sell_Tap"),
        ExchangeBackToChartClicked("Exchange_Chart_Tap"),
        ExchangeSearchClicked("Exchange_Search_Tap"),
        ExchangeAddToFavorite("Exchange_Add_To_Favorite_Tap"),
        ExchangeRemoveFromFavorite("Exchange_Remove_From_Favorite_Tap"),
        ExchangeTimeAndSalesClicked("Exchange_Time_And_Sales_Tap"),
        ExchangeBuyMarketClicked("Exchange_Buy_Market_Tap"),
        ExchangeBuyLimitClicked("Exchange_Buy_Limit_Tap"),
        ExchangeSellMarketClicked("Exchange_Sell_Market_Tap"),
        ExchangeSellLimitClicked("Exchange_Sell_Limit_Tap"),
        ExchangePopupLimitClicked("Exchange_Popup_Limit_Tap"),
        ExchangePopupMarketClicked("Exchange_Popup_Market_Tap"),
        ExchangeClickedOrderbookForPrice("Exchange_Tap_Orderbook_For_Price"),
        ExchangeClickedAvlbForAmount("Exchange_Tap_Avlb_For_Amount"),
        ExchangeScrollOrderbook("Exchange_Scroll_Orderbook"),
        /**
         * Carries a "percent" String from args[0].
         */
        ExchangeMainPercents("Exchange_Main_Percents"),
        ExchangeMainExchange("Exchange_Main_Exchange"),

        // Home
        HomeMain("Home_Main_Nav"),
        /**
         * Carries "tab_name", defaulting to an empty string.
         */
        HomeMainTab("Home_Main_Tab"),
        HomeMarketsClicked("Home_Markets_Tap"),
        HomeAddToFavorites("Home_Add_To_Favorites_Tap"),
        HomeRemoveFromFavorites("Home_Remove_From_Favorites_Tap"),
        HomeMainDepositClicked("Home_Main_Deposit_Tap"),
        HomeMainWithdrawClicked("Home_Main_Withdraw_Tap"),

        //Symbol Detail
        SymbolDetailButtonGoToTradingClicked("Symbol_Details_Go_To_Trading"),
        /**
         * This event, Sell, OrderBook and TimesAndSales share the branch that puts args[0] in
         * front of the name.
         */
        SymbolDetailButtonBuyClicked("Markets_Details_Buy_Tap"),
        SymbolDetailIndicatorsClicked("Markets_Details_Indicators_Tap"),
        SymbolDetailButtonSellClicked("Markets_Details_Sell_Tap"),
        SymbolDetailGraphicTab("Markets_Details_Chart_Tab"),
        SymbolDetailOrderBookClicked("Markets_Details_Book_Tap"),
        SymbolDetailTimesAndSalesClicked("Markets_Details_TimesSales_Tab"),
        /**
         * The add and remove favorite events get a name prefix from args[0] and "currencies" from
         * args[1].
         */
        SymbolDetailAddToFavorite("Markets_Details_Fav_Add"),
        SymbolDetailRemoveFromFavorite("Markets_Details_Fav_Remove"),
        /**
         * The trailing underscore is needed because the branch appends a category to this name.
         */
        SymbolDetailIndicatorSelected("Exchange_Indicators_Settings_"),
        /**
         * Carries an "indicators" String that must be passed as a real String.
         */
        SymbolDetailIndicatorsAll("Exchange_Indicators_Settings_Total"),

        //Markets
        MarketsMain("Markets_Main_Nav"),
        /**
         * Carries "tab_name", defaulting to an empty string.
         */
        MarketsMainTab("Markets_Main_Currency_Tab"),
        MarketsMainAddToFavorite("Markets_Main_Fav_Add"),
        MarketsMainRemoveFromFavorite("Markets_Main_Fav_Remove"),
        /**
         * Carries "currencies", defaulting to an empty string, unlike the add and remove favorite
         * events above.
         */
        MarketsMainItemClicked("Markets_Main_Currency_Tap"),
        MarketsMainSearchClicked("Markets_Main_Search_Tap"),
        /**
         * Needs a SortEntity at args[0] and a SortDirection at args[1].
         */
        MarketsMainFilterClicked("Markets_Main_Filter_Tap"),

        //Orders
        OrdersMain("Orders_Main_Nav"),
        OrdersActiveOrdersClicked("Orders_ActiveOrders_Tap"),
        OrdersFilledOrdersClicked("Orders_FilledOrders_Tap"),
        OrdersMyTradesClicked("Orders_MyTrades_Tap"),
        OrdersFilterClicked("Orders_Filter_Tap"),
        OrdersTradeItemClicked("Orders_Trade_Item_Tap"),
        OrdersAcceptFilterClicked("Orders_Filter_Accept_Tap"),
        OrdersTab("Orders_Tab"),
        OrdersAddMargin("Orders_AddMargin"),
        OrdersChangeLeverage("Orders_ChangeLeverage"),
        OrdersClosePosition("Orders_ClosePosition"),
        OrdersFilter("Orders_Filter"),
        OrdersFilterTradesTab("Orders_Filter_TradesTab"),

        //Pin
        PinTouchIdUsed("Pin_TouchId_Used"),
        PinPasswordUsed("Pin_Password_Used"),

        //Trades
        TradesMain("Trades_Main_Nav"),
        /**
         * Carries "order_type"; TradesMainNewOrder below carries "type".
         */
        TradesMainOrderType("Trades_Main_OrderType"),
        TradesMainChooseCurrencies("Trades_Main_CurrencySelect"),
        TradesMainBtnBuyClicked("Trades_Main_Buy_Btn"),
        TradesMainBtnSellClicked("Trades_Main_Sell_Btn"),
        TradesMainNewOrder("Trades_Main_NewOrder"),
        TradesMainOnGraphicClicked("Trades_Main_Chart_Tap"),
        TradesMainMyOrdersClicked("Trades_Main_MyOrders_Tap"),
        TradesMainMyTradesClicked("Trades_Main_MyTrades_Tap"),
        TradesHistoryOnTradeClicked("Trades_History_OnTrade_Tap"),

        //Navigation
        NavigationOrdersClicked("Navigation_Orders_Tap"),

        //Account
        AccountMain("Account_Main_Nav"),
        AccountMainSettingsClicked("Account_Main_Settings_Tap"),
        AccountMainDepositClicked("Account_Main_Deposit_Tap"),
        AccountMainTransferClicked("Account_Main_Transfer_Tap"),
        AccountMainMargin("Account_Main_Margin"),
        AccountMainWithdrawClicked("Account_Main_Withdraw_Tap"),
        AccountMainPaymentHistoryClicked("Account_Main_History_Tap"),
        /**
         * Carries "currency", defaulting to an empty string.
         */
        AccountMainCurrencyClicked("Account_Main_Currency_Tap"),
        AccountBalanceTransferToMain("Account_Balance_TransferToMain"),
        AccountBalanceTransferToTrading("Account_Balance_TransferToTrading"),
        AccountBalanceSwapTransferTypeToMain("Account_swap_transfer_type_to_main"),
        AccountBalanceSwapTransferTypeToTrading("Account_Swap_Transfer_Type_To_Trading"),
        AccountBalanceSwapTransferTypeToDerivatives("Account_Swap_Transfer_Type_To_Derivatives"),
        AccountBalanceToDerivativesClicked("Account_Balance_To_Derivatives_Clicked"),
        AccountBalanceToTradingClicked("Account_Balance_To_Trading_Clicked"),
        AccountBalanceToMainClicked("Account_Balance_To_Main_Clicked"),
        AccountBalanceDepositClicked("Account_Balance_Deposit_Tap"),
        AccountBalanceExchangeClicked("Account_Balance_Exchange_Tap"),
        AccountBalanceActiveOrdersClicked("Account_Balance_Active_Orders_Tap"),
        AccountBalanceSearchClicked("Account_Balance_Search_Tap"),
        AccountBalanceWithdrawClicked("Account_Balance_Withdraw_Tap"),
        AccountBalanceGoToTrading("Account_Balance_ToTrading_Tap"),
        AccountBalanceAddMargin("Account_Balance_AddMargin"),

        AccountSettingsChangePinClicked("Account_Settings_ChangePin_Tap"),
        AccountSettingsPinEnabledClicked("Account_Settings_PinEnabled_Tap"),
        AccountSettingsOpenLicensesClicked("Account_Settings_Licenses_Tap"),
        AccountSettingsLogOutClicked("Account_Settings_Logout"),
        /**
         * Carries "tab_name", defaulting to an empty string.
         */
        AccountPaymentHistoryTab("Account_History_Tab"),
        AccountPaymentHistoryHashClicked("Account_History_Hash_Tap"),
        AccountPaymentHistoryWithdrawDetail("Account_History_DithdrawDetail_Tap"),
        AccountPaymentHistoryTransfersDetail("Account_History_TransfersDetail_Tap"),
        AccountDepositCopyClicked("Account_Deposit_Copy_Tap"),
        AccountDepositShareClicked("Account_Deposit_Share_Tap"),

        //Event api
        OrderCanceled("Order_Canceled"),
        /**
         * Although grouped here, this event takes the prefix branch, so args[0] is put in front of
         * this name.
         */
        SymbolDetailOrderBookAskChoose("currency_detail_order_book_choose_ask"),
        SuccessfulWithdraw("Successful_withdraw"),
        SuccessfulCancelOrder("Successful_cancel_order"),
        SuccessfulTransfer("successful_transfer"),
        SuccessfulOrderPlacement("successful_order_placement"),
        SuccessfulCreationOfANewAddress("successful_creation_of_a_new_address"),

        //Time Api
        TimeLoadCharts("Time_Load_Charts"),
        TimeLoadOrderBook("Time_Load_OrderBook"),
        TimeLoadTimeAmpSales("Time_Load_TimeAmpSales"),
        TimeLoadBalance("Time_Load_Balance"),

        //Transfer
        TransferClickedAvlbForAmount("Transfer_Tap_Avlb_For_Amount"),

        WithdrawMainAccountClicked("Withdraw_MainAccount_Tap"),
        WithdrawAddressIconClicked("Withdraw_Address_Icon_tap"),

        //Global actions
        GlobalAddToFav("Global_Added_To_Fav"),
        GlobalRemoveFromFav("Global_Removed_From_Fav"),

        //Errors
        ErrorTimeTickers("Error_Time_Tickers"),
        ErrorTimeOrderBook("Error_Time_Orderbook"),
        /**
         * The three error events need an Int code, a String message and a String source, in that
         * order.
         */
        ErrorResponseRest("Error_Rest"),
        ErrorResponseSocket("Error_Socket"),
        ErrorWithdraw("Error_withdraw"),
        Commission("Amount_and_Commission"),

        //Rate us
        RateUsShow("Rating_Show"),
        RateUsNeverAsk("Rating_Never_Ask"),
        RateUsAskLater("Rating_Ask_Later"),
        RateUsGooglePlay("Rating_GP_Pressed"),
        RateUsFeedback("Rating_Feedback_Pressed"),

        SearchClickedAction("Search_Clicked_Action"),
        /**
         * Carries "auth" with SessionParams values.
         */
        SessionStart("Session_Start_Android"),

        // Settings
        SettingsMainLanguage("Settings_Main_Language"),
        SettingsMainSupport("Settings_Main_Support"),
        SettingsMainChangePin("Settings_Main_ChangePIN"),
        SettingsMain2fa("Settings_Main_2FA"),
        SettingsMainChangePass("Settings_Main_ChangePass"),
        SettingsMainTos("Settings_Main_TOS"),
        SettingsMainFees("Settings_Main_Fees"),
        SettingsMainAbout("Settings_Main_About"),
        SettingsMainLogout("Settings_Main_Logout"),

        //ChangePass
        SettingsChangePassBack("Settings_ChangePass_Back"),
        /**
         * The eye toggles here and in the auth group log a "visibility" value of show or hide.
         */
        SettingsChangePassCurrentEye("Settings_ChangePass_CurrentEye"),
        SettingsChangePassNewEye("Settings_ChangePass_NewEye"),
        SettingsChangePassConfirm("Settings_ChangePass_Confirm"),

        //Auth
        AuthLoginSkip("Auth_Login_Skip"),
        AuthLoginEye("Auth_Login_Eye"),
        AuthLoginLogin("Auth_Login_Login"),
        AuthResetPass("Auth_ResetPass"),
        AuthLoginTab("Auth_Login_Tab"),
        SuccessLogin("Success_Login"),

        Auth2FABack("Auth_2FA_Back"),
        Auth2FAPaste("Auth_2FA_Paste"),
        Auth2FAConfirm("Auth_2FA_Confirm"),
        Auth2FASupport("Auth_2FA_Support"),
        Auth2FAOpenGA("Auth_2FA_OpenGA"),

        AuthResetPassBack("Auth_ResetPass_Back"),
        AuthResetPassSubmit("Auth_ResetPass_Submit"),
        AuthResetPassResendEmail("Auth_ResetPass_ResendEmail"),
        AuthResetPassSupport("Auth_ResetPass_Support"),
        AuthResetPassEye("Auth_ResetPass_Eye"),
        AuthResetPassConfirm("Auth_ResetPass_Confirm"),
        AuthResetPassExpiredLinkResend("Auth_ResetPass_ExpiredLink_Resend"),

        AuthSignupTab("Auth_Signup_Tab"),
        AuthSignupEye("Auth_Signup_Eye"),
        AuthSignupTOS("Auth_Signup_TOS"),
        AuthSignupSkip("Auth_Signup_Skip"),
        AuthSignupSignup("Auth_Signup_Signup"),
        AuthSignupBack("Auth_Signup_Back"),
        AuthSignupResendEmail("Auth_Signup_ResendEmail"),
        AuthSignupSupport("Auth_Signup_Support"),

        SuccessSignUp("Success_Signup"),
        AuthPrivacyPolicyBack("Auth_PrivacyPolicy_Back"),
        AuthPrivacyPolicyConfirm("Auth_PrivacyPolicy_Confirm"),

        //2FASetup
        TwoFASetupMainBack("2FASetup_Main_Back"),
        TwoFASetupMainGAInstall("2FASetup_Main_Back"),
        TwoFASetupMainStart("2FASetup_Main_Start"),

        TwoFASetupBackupBack("2FASetup_Backup_Back"),
        TwoFASetupBackupCopy("2FASetup_Backup_Copy"),
        TwoFASetupBackupConfirm("2FASetup_Backup_Confirm"),

        TwoFASetupBack("2FASetup_Back"),
        TwoFASetupGAExportKey("2FASetup_GAExportKey"),
        TwoFASetupCopyKey("2FASetup_CopyKey"),
        TwoFASetupNext("2FASetup_Next"),
        TwoFASetupSupport("2FASetup_Support"),

        /**
         * Carries "setup" and a "method" derived from the length of the code.
         */
        SuccessEnter2FA("Success_Enter2FA"),
        SuccessRemove2FA("Success_Remove2FA"),

        //Settings 2FA Delete
        Settings2faBack("Settings_2FA_Back"),
        Settings2faDelete("Settings_2FA_Delete"),
        TwoFaConfirmDeleteSupport("2FAConfirmDelete_Support"),
        TwoFaConfirmDeleteFees("2FAConfirmDelete_Fees"),

        //KYC
        SettingsMainKYC("Settings_Main_KYC"),
        KYCStartMainExitKYC("KYC_Main_ExitKYC"),

        KYCPhoneMainExitKYC("KYC_Phone_Main_ExitKYC"),
        KYCPhoneVerifyExitKYC("KYC_Phone_Verify_ExitKYC"),

        KYCPersonalInfoExitKYC("KYC_PersonalInfo_ExitKYC"),
        KYCAddressExitKYC("KYC_Address_ExitKYC"),
        KYCDocumentsExitKYC("KYC_Documents_ExitKYC"),

        /**
         * Carries "kycStatus" from args[0].
         */
        KYCFinalExitKYC("KYC_Final_ExitKYC"),
        KYCSelfieExitKYC("KYC_Selfie_ExitKYC"),
        KYCIDExitKYC("KYC_ID_ExitKYC"),
        KYCCommentsExitKYC("KYC_Comments_ExitKYC"),
        KYCRejectedExitKYC("KYC_Rejected_ExitKYC"),
        KYCProofOfAddressExitKYC("KYC_ProofOfAddress_ExitKYC"),

        /**
         * Carries "state" from args[0].
         */
        KYC_Main_Start("KYC_Main_Start"),
        KYCPhoneMainCountryList("KYC_Phone_Main_CountryList"),
        KYCPhoneMainNext("KYC_Phone_Main_Next"),
        KYCPhoneVerified("KYC_Phone_Verified"),
        KYCPhoneVerifyBack("KYC_Phone_Verify_Back"),

        KYCPersonalInfoNext("KYC_PersonalInfo_Next"),
        KYCAddressNext("KYC_Address_Next"),
        KYCAddressBack("KYC_Address_Back"),

        /**
         * The ID-info and selfie-info events both carry "key".
         */
        KYCDocumentsIDInfo("KYC_Documents_IDInfo"),
        KYCDocumentsIDUpload("KYC_Documents_IDUpload"),
        KYCDocumentsSelfieInfo("KYC_Documents_SelfieInfo"),
        KYCDocumentsSelfieUpload("KYC_Documents_SelfieUpload"),
        KYCDocumentsNext("KYC_Documents_Next"),
        KYCDocumentsBack("KYC_Documents_Back"),
        KYCDocumentsDelete("KYC_Documents_Delete"),

        KYCSelfieGotIt("KYC_Selfie_GotIt"),
        KYCSelfieUpload("KYC_Selfie_Upload"),

        KYCIDGotIt("KYC_ID_GotIt"),
        KYCIDUpload("KYC_ID_Upload"),

        KYCCommentsSupport("KYC_Comments_Support"),
        KYCCommentsOK("KYC_Comments_OK"),

        KYCRejectedSupport("KYC_Rejected_Support"),
        KYCRejectedOK("KYC_Rejected_OK"),

        KYCProofOfAddressUpload("KYC_ProofOfAddress_Upload"),

        /**
         * Shares a branch with KYCInfoReqEdit, and both carry "entity".
         */
        KYCFinalEdit("KYC_Final_Edit"),
        KYCInfoReqEdit("KYC_InfoReq_Edit"),

        KYCFinalSubmit("KYC_Final_Submit"),
        KYCAccountVerifiedGreat("KYC_AccountVerified_Great"),

        KYCInfoReqResubmit("KYC_InfoReq_Resubmit"),

        //Logout
        LogoutSuccess("Logout_Success"),

        //Exchange Margin

        ExchangeMainMargin("Exchange_Main_Margin"),
        ExchangeMarginSearch("Exchange_Margin_Search"),
        ExchangeMarginCharts("Exchange_Margin_Charts"),
        ExchangeMarginAmountSum("Exchange_Margin_AmountSum"),
        ExchangeMarginAddMargin("Exchange_Margin_AddMargin"),
        ExchangeMarginClose("Exchange_Margin_Close"),
        ExchangeMarginOrderType("Exchange_Margin_OrderType"),
        ExchangeMarginPlaceOrder("Exchange_Margin_PlaceOrder"),

        ExchangeMarginCloseClosePosition("Exchange_Margin_Close_ClosePosition"),
        ExchangeMarginCloseCancel("Exchange_Margin_Close_Cancel"),

        //Isolated Margin

        IsolatedMarginSearch("IsolatedMargin_Search"),
        IsolatedMarginAddMargin("IsolatedMargin_AddMargin"),
        IsolatedMarginTransferSpotToMargin("IsolatedMargin_Transfer_TradingToMargin"),
        IsolatedMarginTransferMarginToSpot("IsolatedMargin_Transfer_MarginToTrading"),
        IsolatedMarginTransferDerivativesToMargin("IsolatedMargin_Transfer_DerivativesToMargin"),
        IsolatedMarginTransferMarginToDerivatives("IsolatedMargin_Transfer_MarginToDerivatives"),
        IsolatedMarginRetrieveMargin("IsolatedMargin_RetrieveMargin"),

    }

    /**
     * DIGIT_CODE, BACKUP_CODE and UNKNOWN are the "method" values chosen in the SuccessEnter2FA
     * branch.
     */
    enum class TwoFaParams(val value: String) {
        PART_OF_SETUP_YES("yes"),
        PART_OF_SETUP_NO("no"),
        DIGIT_CODE("DigitCode"),
        BACKUP_CODE("Backup"),
        UNKNOWN("Unknown");
    }

    /**
     * Supplies the "auth" value for SessionStart from the Boolean argument.
     */
    enum class SessionParams(val value: String) {
        YES("yes"),
        NO("no");
    }

    /**
     * Plain string values exposed through value.
     */
    enum class BuySellParams(val value: String) {
        BUY("buy"),
        SELL("sell");
    }

    /**
     * Plain string values exposed through value.
     */
    enum class ReportsParams(val value: String) {
        POSITION("Position"),
        ACTIVE("Active"),
        FILLED("Filled"),
        TRADES("Trades");
    }

    /**
     * Plain string values exposed through value.
     */
    enum class FilterTradesTab(val value: String){
        ALL("all"),
        EXCHANGE("exchange"),
        MARGIN("margin");
    }
}
