/*
 * Declares a file-private error tag string for this package.
 */
package mob.exchange.tech.conn.ui.fragments.auth.password.change

private const val ERROR_TAG = "RecoveryInputEmailViewModel"
