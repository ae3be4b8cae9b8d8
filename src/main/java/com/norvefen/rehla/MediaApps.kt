/*
 * Passes each media-app action to InstalledApps under the MEDIA slot: showing its label, launching
 * it, or picking another.
 */
package com.norvefen.rehla

import android.content.Context
import androidx.appcompat.app.AppCompatActivity

/** تطبيق الميديا المختار من المالك. */
object MediaApps {
    fun label(ctx: Context): String = InstalledApps.label(ctx, AppSlot.MEDIA)
    fun launch(ctx: Context): Boolean = InstalledApps.launch(ctx, AppSlot.MEDIA)
    fun pick(activity: AppCompatActivity, onPicked: () -> Unit) = InstalledApps.pick(activity, AppSlot.MEDIA, onPicked)
}
