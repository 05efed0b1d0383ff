/*
 * Test variant of SessionInteractor. Before the normal refresh runs, it installs a fixed clock one
 * day ahead of the real time, so isExpire judges tokens as if a day had passed.
 */
package mob.exchange.tech.conn.domain.interactors.auth.session.test

import mob.exchange.tech.conn.data.repository.auth.session.ISessionRepository
import mob.exchange.tech.conn.domain.interactors.auth.session.SessionInteractor
import mob.exchange.tech.conn.domain.models.auth.session.RefreshSessionResult
import mob.exchange.tech.conn.utils.date.ClockProvider

import org.threeten.bp.Clock
import org.threeten.bp.Instant
import org.threeten.bp.ZoneOffset
import org.threeten.bp.temporal.ChronoUnit

class AccessTokenIsExpiredSessionInteractor(
    repository: ISessionRepository
) : SessionInteractor(repository) {

    override suspend fun refresh(): RefreshSessionResult {
        ClockProvider.resetClock()

        // With the clock a day ahead, a token expiring in 12 hours counts as expired. A session
        // token with more than a day left still passes, so the flow reaches the repository
        // refresh. The fixed clock stays in ClockProvider after the call returns.
        ClockProvider.setClock(Clock.fixed(Instant.now().plus(1, ChronoUnit.DAYS), ZoneOffset.UTC))

        return super.refresh()
    }
}
