/*
 * Holds a guide's texts and an action made of a label and its callback.
 */
package mob.exchange.tech.conn.domain.models.guide

data class Guide(
    val titleMark: String,
    val description: String,
    val additional: String?,
    val action: Pair<String, () -> Unit>
)
