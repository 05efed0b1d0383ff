/*
 * A sealed root for sign-up outcomes; its subclasses sit in this package, so a when over them can
 * be exhaustive.
 */
package mob.exchange.tech.conn.domain.models.auth.signup

sealed class SignUpResult
