package mob.exchange.tech.conn.data.network.rest.datasource.account.refresh.interceptor
