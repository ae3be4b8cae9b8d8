/*
 * Parses a big-endian segment pack into RoadSeg objects. It returns an empty list when the header
 * is short, has the wrong magic or version, or cannot hold its country code and count.
 */
package com.norvefen.rehla

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Binary road pack loader.
 * Format: RMAP magic, version, country code, segments (way id, index, speed, 4× E6 coords).
 */
object RoadPack {
    fun read(input: InputStream): List<RoadSeg> {
        val bytes = input.readBytes()
        if (bytes.size < 12) return emptyList()
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
        val magic = ByteArray(4).also { buf.get(it) }
        if (!magic.contentEquals("RMAP".toByteArray())) return emptyList()
        val version = buf.short.toInt()
        if (version != 1) return emptyList()
        val clen = buf.short.toInt()
        // The country code is skipped unread; the +4 makes sure the segment count that follows
        // fits.
        if (clen < 0 || buf.remaining() < clen + 4) return emptyList()
        buf.position(buf.position() + clen)
        val count = buf.int
        // Each record is 28 bytes, so capacity is capped by what the buffer holds instead of
        // trusting count; a truncated record ends parsing with the segments already read.
        val out = ArrayList<RoadSeg>(count.coerceAtMost(buf.remaining() / 28))
        repeat(count) {
            if (buf.remaining() < 28) return out
            val wayId = buf.long
            val segIdx = buf.short.toInt() and 0xFFFF
            val speed = buf.short.toInt() and 0xFFFF
            val lat1 = buf.int / 1e6
            val lon1 = buf.int / 1e6
            val lat2 = buf.int / 1e6
            val lon2 = buf.int / 1e6
            // Keys take the form way:index, which RoadMatch.wayId splits on.
            out.add(RoadSeg("$wayId:$segIdx", speed, lat1, lon1, lat2, lon2))
        }
        return out
    }
}
