/*
 * Enumerates fixed keys, each carrying its string in the tag property, so callers name a key by
 * constant instead of by literal text; no two entries share a string.
 */
package mob.exchange.tech.conn.domain.models.common

enum class TAG(var tag: String) {

    UUID("UUID"),
    TIME_API_KEY_CREATION("timeCreateApiKeyCreation"),
    PUBLIC_KEY("PUBLIC_API_KEY"),
    PRIVATE_KEY("PRIVATE_API_KEY"),
    EMAIL("user_email"),
    PASSWORD("user_password"),
    TOKEN("token"),
    SESSION("sess_id"),
    TOUCH_ID_KEY("touch_id_enabled"),
    SYMBOL("symbol"),
    PERIOD("period_value"),
    PARENT("parent"),
    ERROR("error"),
    RESET_EMAIL("reset_email"),

    FCM("fcm"),
    NOTIFICATION_DATA("notificationData"),
    NOTIFICATION_TITLE("notificationTitle"),

    PIN_REQUEST("pin_request"),
    PIN_ENABLED("pin_enabled")
}
