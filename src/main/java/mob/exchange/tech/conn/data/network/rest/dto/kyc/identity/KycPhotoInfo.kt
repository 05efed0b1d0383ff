package mob.exchange.tech.conn.data.network.rest.dto.kyc.identity

/**
 * A document file known to the server: its file id (sent as file_id) and stored name.
 */
data class KycPhotoInfo(
    val id: Int = -1,
    val name: String = ""
) {
    /** Some callers name the file id a token. */
    constructor(name: String, token: Int) : this(id = token, name = name)
}
