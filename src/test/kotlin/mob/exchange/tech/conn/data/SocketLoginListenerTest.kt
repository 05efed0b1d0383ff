package mob.exchange.tech.conn.data

import com.google.gson.JsonPrimitive
import io.reactivex.subjects.PublishSubject
import mob.exchange.tech.conn.data.network.sockets.datasource.SocketLoginListener
import mob.exchange.tech.wss.response.SocketResponse
import org.junit.Test

/** LoginInteractor.finishLogin subscribes to loginResult only after sending the socket login, so a fast reply can come first. */
class SocketLoginListenerTest {

    @Test
    fun `a login reply that comes before anyone waits goes to the next subscriber, once`() {
        val replies = PublishSubject.create<SocketResponse>()
        val listener = SocketLoginListener().apply { linkWithMarginLogin(replies) }
        // The reply goes out while nothing is subscribed to loginResult yet.
        replies.onNext(SocketResponse("login", JsonPrimitive(true)))
        // The first late subscriber still gets the held reply.
        listener.loginResult.test().assertValue(true)
        // A second subscriber gets nothing, so a reply is handed out only once.
        listener.loginResult.test().assertNoValues()
    }
}
