package mob.exchange.tech.conn.ui.fragments.charts.charts

interface OnChartValueListener {
    /**
     * Indicator models default to empty when those charts are switched off; x defaults to 0.
     */
    fun onValueSelected(
        candle: CandleDataModel, // Данные свечи на выбранной точке
        topIndicators: TopBarDataModel = TopBarDataModel(), //Если верхние графики включены - значения на выбранной точке
        bottomIndicators: BottomBarDataModel = BottomBarDataModel(), //Если нижние графики включены - значения на выбранной точке
        x: Float = 0f,
    )

    fun onNothingSelected()
}
