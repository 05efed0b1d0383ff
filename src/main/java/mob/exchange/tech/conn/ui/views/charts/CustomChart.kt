/*
 * Interface through which a chart exposes its adapted right padding and its width and height as
 * floats.
 */
package mob.exchange.tech.conn.ui.views.charts

interface CustomChart {
    val paddingRightAdapted: Float
    val widthChart: Float
    val heightChart: Float

}
