package com.norvefen.rehla

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @Test
    fun launcherOpensDashboard() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(DashboardActivity::class.java, launch).setup().get()
        val text = activity.findViewById<android.widget.TextView>(R.id.tripText).text
        assertEquals(app.getString(R.string.trip_closed), text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.setupBanner).visibility)
    }
}
