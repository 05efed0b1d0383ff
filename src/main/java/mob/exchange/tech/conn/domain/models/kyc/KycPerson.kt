/*
 * Personal details form state, filled once both names, the birthday and the nationality are
 * present. The companion helpers convert birthdays between a dash-separated, year-first form and a
 * slash-separated form with the year last. Both helpers return an empty string on malformed input.
 */
package mob.exchange.tech.conn.domain.models.kyc

import mob.exchange.tech.conn.domain.models.common.single_event.OneTimeData

class KycPerson(
    val firstName: String = "",
    val lastName: String = "",
    val birthDay: String = "",
    val nationality: IsoCountry? = null,
    saveResult: ArrayList<KycSavePersonResult> = arrayListOf(),
) : KycFillingChecker {

    val saveResult: OneTimeData<ArrayList<KycSavePersonResult>> = OneTimeData(saveResult)

    override fun isFilled(): Boolean {
        return firstName.isNotEmpty() && lastName.isNotEmpty() && birthDay.isNotEmpty() && nationality != null
    }

    companion object {
        fun formatForUi(inputBirthDay: String): String {
            return try {
                // For example, "aa-bb-cc" becomes "bb/cc/aa". Input with fewer than three parts
                // throws an index error, which is caught so "" is returned, and parts after the
                // third are ignored.
                val inputBirthDayParts = inputBirthDay.split("-")
                "${inputBirthDayParts[1]}/${inputBirthDayParts[2]}/${inputBirthDayParts[0]}"
            } catch (e: Exception) {
                ""
            }
        }

        fun formatFromUi(inputBirthDay: String): String {
            return try {
                // This is the inverse of formatForUi: "bb/cc/aa" becomes "aa-bb-cc". Input with
                // fewer than three slash parts yields "".
                val inputBirthDayParts = inputBirthDay.split("/")
                "${inputBirthDayParts[2]}-${inputBirthDayParts[0]}-${inputBirthDayParts[1]}"
            } catch (e: Exception) {
                ""
            }
        }
    }
}
