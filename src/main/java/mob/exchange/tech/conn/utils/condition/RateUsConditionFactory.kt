/*
 * Builds the rate-us condition chain: login, then elapsed time, then session count. It picks short
 * limits before the first prompt and long ones afterwards.
 */
package mob.exchange.tech.conn.utils.condition

import mob.exchange.tech.conn.data.storage.prefs.PreferencesManager

class RateUsConditionFactory {

	companion object {
		fun createRateUsConditions( prefs: PreferencesManager): Condition {
			return if (prefs.firstRateUsShow) {
				createFirstTimeConditionChain(prefs)
			} else {
				createRepeatedConditionChain(prefs)
			}
		}

		private fun createFirstTimeConditionChain(prefs: PreferencesManager): Condition {
			val baseCondition: Condition = CheckAuthorized()
			// plus returns its argument, so the second plus links the time check to the session
			// check, and the head is returned, which makes check() run every link in order.
			baseCondition.plus(CheckTimeLimitExceeded(prefs, CheckTimeLimitExceeded.SHORT_TIME_PERIOD))
				.plus(CheckLimitSessionExceeded(prefs, CheckLimitSessionExceeded.SHORT_SESSION))
			return baseCondition
		}

		private fun createRepeatedConditionChain(prefs: PreferencesManager): Condition {
			val baseCondition: Condition = CheckAuthorized()
			baseCondition.plus(CheckTimeLimitExceeded(prefs, CheckTimeLimitExceeded.LONG_TIME_PERIOD))
				.plus(CheckLimitSessionExceeded(prefs, CheckLimitSessionExceeded.LONG_SESSION))
			return baseCondition
		}
	}

}
