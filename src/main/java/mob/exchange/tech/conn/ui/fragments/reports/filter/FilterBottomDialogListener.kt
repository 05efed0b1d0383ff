package mob.exchange.tech.conn.ui.fragments.reports.filter

/**
 * The screen behind a FilterBottomDialog: it shows the date picker and applies the filter.
 */
interface FilterBottomDialogListener {
    /** true when the start date was tapped, false for the end date. */
    fun setIsFirstDateClicked(b: Boolean)
    /**
     * The picker fills whichever date the last setIsFirstDateClicked call chose.
     */
    fun showDatePickerDialog()
    fun updateChildrenFragmentsFilter()
}
