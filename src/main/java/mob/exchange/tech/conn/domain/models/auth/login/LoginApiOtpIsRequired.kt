/*
 * LoginApiResult singleton without fields, distinguished from other cases by its type.
 */
package mob.exchange.tech.conn.domain.models.auth.login

object LoginApiOtpIsRequired : LoginApiResult()
