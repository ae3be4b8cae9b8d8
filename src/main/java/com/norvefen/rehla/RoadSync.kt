/*
 * Keeps a JSON queue file of outgoing speed votes and drawn lines, plus a local snapshot of
 * RoadHub's votes and added lines, both in the app's files directory. The enqueue methods append
 * one item and rewrite the snapshot. flush posts each queued item, rewrites the queue with only
 * the failures, pulls shared limits and lines into RoadHub and saves the snapshot again. loadLocal
 * restores RoadHub from that snapshot, in the shape saveLocal writes. Network calls block the
 * calling thread.
 */
package com.norvefen.rehla

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Queues speed votes and drawn lines, uploads them and pulls shared limits.
 */
object RoadSync {
    /**
     * Base for every request; post and get append a path, which in pull carries the country query.
     */
    private const val ROOT = "https://roads.example/api"

    fun enqueueVote(ctx: Context, segment: String, speed: Int) {
        // The item is only queued for upload: RoadHub is not given the vote here, and saveLocal
        // just rewrites the snapshot from RoadHub's current state.
        val item = JSONObject()
            .put("kind", "vote")
            .put("country", Store.country(ctx))
            .put("segment", segment)
            .put("device", Store.deviceId(ctx))
            .put("speed", speed)
            .put("at", System.currentTimeMillis())
        append(ctx, item)
        saveLocal(ctx)
    }

    fun enqueueLine(ctx: Context, lat1: Double, lon1: Double, lat2: Double, lon2: Double, speed: Int) {
        val item = JSONObject()
            .put("kind", "line")
            .put("country", Store.country(ctx))
            .put("device", Store.deviceId(ctx))
            .put("speed", speed)
            .put("lat1", lat1).put("lon1", lon1)
            .put("lat2", lat2).put("lon2", lon2)
            .put("at", System.currentTimeMillis())
        append(ctx, item)
        saveLocal(ctx)
    }

    /** Uploads queued items, keeping the ones that fail, then pulls remote data. */
    fun flush(ctx: Context) {
        val queue = queue(ctx)
        val items = read(queue)
        // An empty queue still pulls remote data so shared limits stay current.
        if (items.length() == 0) {
            pull(ctx)
            saveLocal(ctx)
            return
        }
        val keep = JSONArray()
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            // Items are posted one at a time in queue order; any thrown error, such as no network
            // or a missing kind, counts as a failure and the item stays for the next flush.
            val ok = runCatching {
                val path = if (item.getString("kind") == "line") "/line" else "/vote"
                post(path, item)
            }.getOrDefault(false)
            if (!ok) keep.put(item)
        }
        // The queue is rewritten only after every post has been tried, and pull runs before
        // saveLocal so the snapshot includes what was pulled.
        queue.writeText(keep.toString())
        pull(ctx)
        saveLocal(ctx)
    }

    fun loadLocal(ctx: Context) {
        val file = File(ctx.filesDir, "road-local.json")
        if (!file.exists()) return
        // A missing or unparseable snapshot leaves RoadHub untouched.
        val root = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return
        val votesJson = root.optJSONObject("votes") ?: JSONObject()
        val votes = HashMap<String, List<SpeedVote>>()
        votesJson.keys().forEach { seg ->
            val arr = votesJson.optJSONArray(seg) ?: return@forEach
            votes[seg] = (0 until arr.length()).map { i ->
                val v = arr.getJSONObject(i)
                SpeedVote(v.getString("device"), v.getInt("speed"), v.getLong("at"))
            }
        }
        RoadHub.mergeVotes(votes)
        val linesJson = root.optJSONArray("lines") ?: JSONArray()
        RoadHub.addLines((0 until linesJson.length()).map { i ->
            val o = linesJson.getJSONObject(i)
            RoadSeg(
                o.getString("key"), o.getInt("speed"),
                o.getDouble("lat1"), o.getDouble("lon1"),
                o.getDouble("lat2"), o.getDouble("lon2"),
            )
        })
    }

    fun saveLocal(ctx: Context) {
        val votesJson = JSONObject()
        // Votes are written as an object keyed by segment key holding arrays of device, speed and
        // at, the shape both loadLocal and pull read.
        RoadHub.exportVotes().forEach { (seg, list) ->
            val arr = JSONArray()
            list.forEach { v ->
                arr.put(JSONObject().put("device", v.device).put("speed", v.speed).put("at", v.at))
            }
            votesJson.put(seg, arr)
        }
        val linesJson = JSONArray()
        RoadHub.exportAdded().forEach { s ->
            linesJson.put(JSONObject()
                .put("key", s.key).put("speed", s.speed)
                .put("lat1", s.lat1).put("lon1", s.lon1)
                .put("lat2", s.lat2).put("lon2", s.lon2))
        }
        File(ctx.filesDir, "road-local.json")
            .writeText(JSONObject().put("votes", votesJson).put("lines", linesJson).toString())
    }

    private fun pull(ctx: Context) {
        val country = Store.country(ctx)
        // If the limits request fails, pull returns before fetching lines; a failed lines request
        // instead yields an empty list.
        val votes = runCatching { get("/limits?country=$country") }.getOrNull() ?: return
        val root = JSONObject(votes)
        val map = HashMap<String, List<SpeedVote>>()
        root.keys().forEach { seg ->
            val arr = root.optJSONArray(seg) ?: return@forEach
            map[seg] = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                SpeedVote(o.getString("device"), o.getInt("speed"), o.getLong("at"))
            }
        }
        RoadHub.mergeVotes(map)
        val lines = runCatching { JSONArray(get("/lines?country=$country")) }.getOrElse { JSONArray() }
        val extra = (0 until lines.length()).map { i ->
            val o = lines.getJSONObject(i)
            RoadSeg(
                o.getString("key"), o.getInt("speed"),
                o.getDouble("lat1"), o.getDouble("lon1"),
                o.getDouble("lat2"), o.getDouble("lon2"),
            )
        }
        if (extra.isNotEmpty()) RoadHub.addLines(extra)
    }

    private fun queue(ctx: Context) = File(ctx.filesDir, "road-queue.json")

    private fun append(ctx: Context, item: JSONObject) {
        val f = queue(ctx)
        val arr = read(f).also { it.put(item) }
        f.writeText(arr.toString())
    }

    /**
     * A missing or corrupt queue file reads as an empty array, so the next append or flush
     * replaces it.
     */
    private fun read(f: File): JSONArray =
        if (!f.exists()) JSONArray()
        else runCatching { JSONArray(f.readText()) }.getOrDefault(JSONArray())

    private fun post(path: String, json: JSONObject): Boolean {
        val conn = URL(ROOT + path).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 12_000
        conn.readTimeout = 12_000
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // Kotlin's toByteArray encodes UTF-8, matching the declared charset; reading responseCode
        // waits for the server's reply.
        conn.outputStream.use { it.write(json.toString().toByteArray()) }
        val code = conn.responseCode
        conn.disconnect()
        // Only a 2xx status counts as sent; any other status keeps the item queued.
        return code in 200..299
    }

    private fun get(path: String): String {
        val conn = URL(ROOT + path).openConnection() as HttpURLConnection
        conn.connectTimeout = 12_000
        conn.readTimeout = 20_000
        // For an error status inputStream throws, which pull's runCatching turns into no data; the
        // connection is let go either way.
        return try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
    }
}
