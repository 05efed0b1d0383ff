/*
 * Compile-time switches and defaults for one build: feature flags, storage names, the default pair
 * and currencies, and mutable lists of blocked currencies and translation languages.
 */
package mob.exchange.tech.conn.domain.common

import mob.exchange.tech.conn.utils.language.Language

const val kycIsInApp = true
const val kycIsAvailable = true

const val marginIsAvailable = true

const val spotIsAvailable = true
const val futuresIsAvailable = true

const val DBLocale = "locale_hittech"
const val PrefsName = "hitbtc_prefs"

const val skipPrivacyPolicy = false
const val skipTermsOfUse = false

const val skipFeesAndLimits = false

const val deposit2faErrorIsAvailable = false

const val defaultPair = "BTCUSDT"
const val defaultSecondaryCurrency = "USDT"
/**
 * FlavorConfig.getConversionSymbols lets each entry here convert to every other entry.
 */
val availableUSDTConvertCurrencies = listOf("USDT", "USDT20", "USDTRX", "USDTBSC", "USDTSOL", "USDTAVAC")

const val apiTag = "ref5Fgs7"

const val estimateBalanceCurrency = "BTC"
const val localizationEnabled = true

/**
 * These lists start empty and are public mutable lists, so other code can add entries.
 */
val blockedDepositCurrencies = ArrayList<String>()
val blockedWithdrawCurrencies = ArrayList<String>()
const val isSingleLanguageSupported = false
/**
 * Starts with every Language value, in declaration order.
 */
val translationLanguages = ArrayList(Language.values().toList())
