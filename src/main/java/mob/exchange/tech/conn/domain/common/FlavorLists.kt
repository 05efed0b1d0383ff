package mob.exchange.tech.conn.domain.common

import mob.exchange.tech.conn.utils.language.Language

/** Currencies (lower case) whose withdrawal opens the disabled screen. */
fun getBlockedWithdrawCurrencies(): List<String> = blockedWithdrawCurrencies

/** Languages offered in the settings, in display order. */
fun getTranslationLanguages(): List<Language> = translationLanguages
