/*
 * Converts between epoch milliseconds and date strings in the default locale. formatDate and
 * parseDateToMillis share the dd MMMM yyyy pattern, so a string from formatDate parses back to
 * midnight of that day.
 */
package app.helpers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun formatDate(updateDate: Long?): String {
    return try {
        val dateFormat = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
        // A null date makes format throw, which returns an empty string.
        val dateValue = updateDate?.let { Date(it) }
        dateFormat.format(dateValue)
    } catch (e: Exception) {
        e.printStackTrace()
        return ""
    }
}

fun parseDateToMillis(dateString: String?): Long {
    val dateFormat = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
    // Null or unparsable input gives 0.
    return try {
        val date = dateString?.let { dateFormat.parse(it) }
        // The parsed time is midnight of that day in the default time zone.
        date!!.time
    } catch (e: Exception) {
        0L
    }
}

fun formatUpdateDate(updateDate: String): String {
    // Date(String) is the deprecated lenient parser; input it cannot read throws to the caller.
    return SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(
        Date(updateDate)
    )
}
