/*
 * A sealed root for API-level sign-up cases; a when over it can be exhaustive without an else
 * branch.
 */
package mob.exchange.tech.conn.domain.models.auth.signup

sealed class SignUpApiResult
