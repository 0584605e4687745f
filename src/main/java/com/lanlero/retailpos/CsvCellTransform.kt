package com.lanlero.retailpos

/** Formats a string value as a CSV cell. */
internal class CsvCellTransform(
    private val activity: MainActivity,
) : (String) -> CharSequence {
    /**
     * The return type is narrowed to String, which still satisfies CharSequence.
     */
    override fun invoke(value: String): String = activity.csvCell(value)
}
