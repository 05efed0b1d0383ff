package mob.exchange.tech.conn.data.repository.auth.otp

private const val ACTIVE_STATE = "active"

private const val NOT_ACTIVE_STATE = "needs email confirmation"
