package mob.exchange.tech.conn.ui.fragments.kyc
