package mob.exchange.tech.conn.ui.fragments.charts.charts

/**
 * All values are null when the top indicator is absent at the point; bb holds the band values.
 */
data class TopBarDataModel(
    val MA: Float? = null,  // Простое скользящее среднее
    val EMA: Float? = null, // Экспоненциальное скользящее среднее
    val bb: List<Float>? = null // Полосы Боллинджера
)
