package mob.exchange.tech.conn.data.repository.margin
