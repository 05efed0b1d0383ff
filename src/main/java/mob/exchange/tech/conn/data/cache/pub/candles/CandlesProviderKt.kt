package mob.exchange.tech.conn.data.cache.pub.candles
