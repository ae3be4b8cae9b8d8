package com.norvefen.rehla

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Émetteur singleton du dernier snapshot : on y écrit via [set]
 * et chaque abonné est notifié de la nouvelle valeur.
 */
object Live {
    @Volatile var snap: Snap = Snap()

    /**
     * Copy-on-write lets a listener unlisten during notification without breaking the iteration.
     */
    private val listeners = CopyOnWriteArrayList<(Snap) -> Unit>()

    fun set(value: Snap) {
        snap = value
        // Listeners run on the caller's thread.
        listeners.forEach { it(value) }
    }

    fun listen(listener: (Snap) -> Unit) {
        listeners += listener
    }

    fun unlisten(listener: (Snap) -> Unit) {
        listeners -= listener
    }
}
