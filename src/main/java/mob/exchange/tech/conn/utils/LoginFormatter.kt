/*
 * Simple form checks for login and signup; only signup passwords must contain both a digit and a
 * non-digit.
 */
package mob.exchange.tech.conn.utils

fun verifyEmail(email: String): Boolean {
    return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()
}

fun verifyPassword(password: String): Boolean {
    // Whitespace counts toward the length here, unlike in verifySignupPassword.
    return password.length >= 6
}

fun verifySignupPassword(password: String): Boolean {
    // "ab 1 2 3" has 5 non-whitespace characters and fails.
    val passwordLength: Boolean = password.filterNot { it.isWhitespace() }.length >= 6
    val passwordHasDigit: Boolean = password.contains("""\d""".toRegex())
    // \D matches any non-digit, including symbols, so "123456!" passes.
    val passwordHasChar: Boolean = password.contains("""\D""".toRegex())

    return passwordLength && passwordHasDigit && passwordHasChar
}

fun verifyOtp(otp: String): Boolean {
    return otp.length >= 6
}
