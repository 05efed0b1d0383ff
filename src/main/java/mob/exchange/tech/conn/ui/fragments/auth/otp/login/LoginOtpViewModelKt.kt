package mob.exchange.tech.conn.ui.fragments.auth.otp.login
