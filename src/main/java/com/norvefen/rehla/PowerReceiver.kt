package com.norvefen.rehla

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * When the phone shuts down, sets the engine hint of the live snapshot to off.
 */
class PowerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Any other broadcast is ignored.
        if (intent?.action != Intent.ACTION_SHUTDOWN) return
        // Only engine changes; copy keeps every other field of the snapshot.
        Live.set(Live.snap.copy(engine = EngineHint.OFF))
    }
}
