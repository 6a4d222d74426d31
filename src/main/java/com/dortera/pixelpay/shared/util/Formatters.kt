/*
 * Formats taka amounts and ISO dates for display, and parses ISO dates for the home calendar.
 */
package com.dortera.pixelpay.shared.util

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

object Formatters {
    private val shortDate = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH)

    /** 12500.0 gives "৳12,500"; a fraction keeps two decimals, as in "৳1,250.50". */
    fun formatTaka(amount: Double): String {
        val pattern = if (amount % 1.0 == 0.0) "#,##0" else "#,##0.00"
        return "৳" + DecimalFormat(pattern, DecimalFormatSymbols(Locale.ENGLISH)).format(amount)
    }

    /** "2027-01-05" gives "05 Jan 2027"; text that does not parse comes back as given, null as "". */
    fun formatShortDate(raw: String?): String =
        parseDateOrNull(raw)?.format(shortDate) ?: raw.orEmpty()

    fun parseDateOrNull(raw: String?): LocalDate? =
        raw?.let { runCatching { LocalDate.parse(it.trim()) }.getOrNull() }
}
