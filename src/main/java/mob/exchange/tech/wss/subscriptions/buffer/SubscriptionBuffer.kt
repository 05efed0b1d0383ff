/*
 * Routes outgoing subscriptions by kind and holds back private ones until a socket login succeeds.
 * Login subscriptions are stored and sent, private ones are sent at once or buffered, and public
 * ones go out through the channel send. Replies come back through onNewMessage. There, login
 * responses drive a small state machine that either flushes the buffer or resends the stored
 * login, and every other message goes to the dispatcher. Until setClient and setDispatcher are
 * called, sends and dispatches are skipped.
 */
package mob.exchange.tech.wss.subscriptions.buffer

import com.google.gson.Gson
import mob.exchange.tech.wss.client.SocketClient
import mob.exchange.tech.wss.dispatcher.MessageDispatcher
import mob.exchange.tech.wss.response.SocketResponse
import mob.exchange.tech.wss.subscriptions.Subscription
import timber.log.Timber
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * initReconnectionCount is how many failed logins are retried before the failure reaches the
 * dispatcher; every reset restores the counter to it.
 */
abstract class SubscriptionBuffer<T : Subscription>(
    private val initReconnectionCount: Int
) : SocketClient.MessageListener {
    private var client: SocketClient? = null
    private var messageDispatcher: MessageDispatcher? = null
    private var loginSubscription: T? = null

    private val isLogged = AtomicBoolean(false)
    /**
     * Set by logout so that a login response still arriving afterwards is undone rather than
     * accepted.
     */
    private val isLogoutCommand = AtomicBoolean(false)
    /**
     * Cleared by close and set by restore; while false, every login response is dropped.
     */
    private val isActive = AtomicBoolean(true)
    private val reconnectionCount = AtomicInteger(initReconnectionCount)

    private val gson = Gson()

    fun setClient(client: SocketClient) {
        this.client = client
        client.setMessageListener(this)
    }

    fun setDispatcher(messageDispatcher: MessageDispatcher) {
        this.messageDispatcher = messageDispatcher
    }

    fun consumeSubscription(subscription: T) {
        when (getBufferType(subscription)) {
            SubscriptionBufferType.LOGIN -> {
                log("consume login subscription")

                // A new login starts with isLogged false, no logout flag and the full retry
                // budget.
                resetState()

                // Kept so a failed login can be resent unchanged.
                loginSubscription = subscription

                client?.sendMessage(subscription)
            }

            SubscriptionBufferType.LOGOUT -> {
                log("consume logout subscription")

                loginSubscription = null

                isLogged.set(false)
                isLogoutCommand.set(true)
                reconnectionCount.set(initReconnectionCount)

                // Waiting private subscriptions are discarded, not sent later.
                clearBuffer()
            }

            SubscriptionBufferType.PRIVATE -> {
                // Uses the same lock as the flush after login, so no subscription is added between
                // reading and clearing the buffer.
                synchronized(this) {
                    if (isLogged.get()) {
                        client?.sendMessage(subscription)
                    } else {
                        putSubscriptionToBuffer(subscription)
                    }
                }
            }

            SubscriptionBufferType.PUBLIC -> {
                log("consume public subscription")

                client?.sendMessageWithChannel(subscription)
            }
        }
    }

    fun close() {
        log("close")

        clearBuffer()

        isActive.set(false)

        resetState()

        loginSubscription = null
    }

    fun restore() {
        log("restore")

        isActive.set(true)

        resetState()
    }

    /**
     * Logs out first, then calls restore on the client and resends each given public subscription
     * with sendMessage.
     */
    fun logout(logoutSub: T, publicSub: List<T>) {
        consumeSubscription(logoutSub)
        client?.restore()
        publicSub.forEach {
            client?.sendMessage(it)
        }
    }

    override fun onNewMessage(message: String) {
        val response = gson.fromJson(message, SocketResponse::class.java)

        if (isLoginResponse(response)) {
            handleLoginResponse(response, message)
        } else {
            messageDispatcher?.onNewMessage(message)
        }
    }

    protected fun log(message: String) {
        Timber.tag(this::class.java.simpleName).d(message)
    }

    private fun handleLoginResponse(
        response: SocketResponse,
        message: String
    ) {
        if (!isActive.get()) {
            // Отложенный ответ. Не реагируем на него
            log("login response is rejected. buffer is not active now")

            return
        }

        // Only a result whose string form is "true" counts as success; anything else is a failure.
        val loginResult = response.result.toString() == "true"

        // Succeeds only while isLogged is false, so after a success any further login response is
        // rejected; a failure leaves it false, so the responses to retries are still handled.
        if (isLogged.compareAndSet(false, loginResult)) {
            if (isLogoutCommand.get()) {
                // Отложенный ответ. Не реагируем на него
                log("login response is rejected. User is logged out")

                isLogged.set(false)

                return
            }

            if (loginResult) {
                log("login is successful. Send all private subscriptions from buffer")

                // Пользователь залогинен. Отправляем в WebSocket
                // все отложенные подписки
                messageDispatcher?.onNewMessage(message)

                synchronized(this) {
                    getAllBufferedSubscriptions().forEach {
                        client?.sendMessage(it)
                    }

                    clearBuffer()
                }
            } else {
                // With initReconnectionCount 3, failures one to three read 3, 2 and 1 and resend
                // the login; the fourth reads 0 and is passed to the dispatcher.
                if (reconnectionCount.getAndDecrement() > 0) {
                    log(
                        "login is failed. Reconnection count: ${reconnectionCount.get()}. Retry login"
                    )

                    // Blocks the calling thread for one second before the resend.
                    Thread.sleep(1_000)

                    loginSubscription?.let {
                        client?.sendMessage(it)
                    }
                } else {
                    log("login is failed. Send login result to dispatcher")

                    // Пользователя не удалось залогинить. Передаем результат
                    // авторизации во внешний обработчик событий
                    messageDispatcher?.onNewMessage(message)
                }
            }
        } else {
            log("login response is rejected. Current internal state is not expected")

            // Запрет дублирования сообщений.
            // Если приходит два ответа, то нужно отбросить один
        }
    }

    protected abstract fun getBufferType(subscription: T): SubscriptionBufferType

    protected abstract fun isLoginResponse(response: SocketResponse): Boolean

    protected abstract fun getAllBufferedSubscriptions(): List<T>

    protected abstract fun putSubscriptionToBuffer(subscription: T)

    abstract fun clearBuffer()

    private fun resetState() {
        isLogged.set(false)
        isLogoutCommand.set(false)
        reconnectionCount.set(initReconnectionCount)
    }

    enum class SubscriptionBufferType {
        LOGIN,
        LOGOUT,
        PRIVATE,
        PUBLIC
    }
}
