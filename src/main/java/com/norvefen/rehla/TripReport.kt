/*
 * Formats one trip as multi-line text: start and end times in the locale's short date-time style,
 * each followed by a coordinate link or a placeholder, an optional interruption line, distance in
 * kilometres, top speed, then the due names one per line or a fixed placeholder when the list is
 * empty.
 */
package com.norvefen.rehla

import java.text.DateFormat
import java.util.Date
import java.util.Locale

// Builds the text of a trip report.
object TripReport {

    fun body(
        startMs: Long,
        endMs: Long,
        meters: Double,
        maxKmh: Int,
        startLat: Double?,
        startLon: Double?,
        endLat: Double?,
        endLon: Double?,
        interrupted: Boolean,
        dueNames: List<String>,
    ): String {
        val time = DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.SHORT)
        val dueLines = if (dueNames.isEmpty()) "لا قطعة مستحقة"
                     else dueNames.joinToString("\n")
        val cuts = if (interrupted) "\nانقطع التتبع" else ""
        // Locale.US keeps a dot as the decimal separator, e.g. 12345 m becomes "12.3".
        return "البداية: ${time.format(Date(startMs))}\n" +
            "${point(startLat, startLon)}\n" +
            "النهاية: ${time.format(Date(endMs))}\n" +
            "${point(endLat, endLon)}$cuts\n" +
            "المسافة: ${"%.1f".format(Locale.US, meters / 1000.0)} كم\n" +
            "أعلى سرعة: $maxKmh كم/س\n" +
            "القطع المستحقة:\n$dueLines"
    }

    /**
     * Both coordinates must be non-null; a single null gives the placeholder instead of a link.
     */
    private fun point(lat: Double?, lon: Double?): String =
        if (lat != null && lon != null)
            "https://maps.google.com/?q=$lat,$lon" else "بلا نقطة"
}
