/*
 * Shows the stored trips in a form, in the order Store.trips returns them. When there are none,
 * only a "no trips" title is added. Otherwise a title is followed, per trip, by a summary row, an
 * optional gap-distance line and tappable start and end point lines.
 */
package com.norvefen.rehla

import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import java.text.DateFormat
import java.util.Date

// Lists the trips the phone has recorded.
class TripsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val (_, content) = FormUi.openForm(this)
        val trips = Store.trips(this)
        if (trips.isEmpty()) {
            content.addView(FormUi.title(this, getString(R.string.no_trips)))
            return
        }
        content.addView(FormUi.title(this, getString(R.string.trips)))
        val dateTime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        for (trip in trips) {
            // Whole minutes, truncated: 150000 ms gives 2, and an end before the start shows 0.
            val minutes = ((trip.endMs - trip.startMs) / 60_000L).toInt().coerceAtLeast(0)
            // The top-speed suffix is added only when maxKmh is positive, and the interruption
            // suffix only when interrupted is set.
            content.addView(FormUi.heading(this,
                getString(R.string.trip_row, dateTime.format(Date(trip.startMs)),
                    trip.meters / 1000.0, minutes) +
                    (if (trip.maxKmh > 0) " · أعلى ${trip.maxKmh}" else "") +
                    (if (trip.interrupted) " · انقطع" else "")))
            // Distance covered across tracking gaps, shown when it reaches 100 m.
            if (trip.gapMeters >= 100)
                // Passed in kilometres, so 250 m reaches the string as 0.25.
                content.addView(FormUi.body(this,
                    getString(R.string.trip_gap, trip.gapMeters / 1000.0)))
            pointLink(content, getString(R.string.trip_start_point),
                trip.startLat, trip.startLon)
            pointLink(content, getString(R.string.trip_end_point),
                trip.endLat, trip.endLon)
        }
    }

    // A tap opens that coordinate via InstalledApps; no line when the point
    // is missing.
    private fun pointLink(content: LinearLayout, label: String,
                          lat: Double?, lon: Double?) {
        if (lat == null || lon == null) return
        // The line gets a fixed ARGB tint, and the listener captures lat and lon after the null
        // check above.
        content.addView(FormUi.body(this,
            getString(R.string.trip_point_link, label, lat, lon), 0xFF7DD3FC.toInt())
            .apply { setOnClickListener { InstalledApps.openPlace(this@TripsActivity, lat, lon) } })
    }
}
