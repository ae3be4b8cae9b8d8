/*
 * Tracks which road a moving position is on and works out the speed limit to show there. Segments
 * are kept in a list with a RoadIndex that is rebuilt on every change. here() looks up the nearest
 * segment, stick() holds the current road against brief mismatches, decide() picks a limit from
 * votes or the segment's own speed, and finish() combines that limit with the zones read by
 * loadZones. Votes per key, the travel bearing, the hush point and the last fix are shared state
 * that here() reads and updates.
 */
package com.norvefen.rehla

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.floor

object RoadHub {
    /**
     * Replaced as a whole by store() and not changed in place, so a reader gets one complete
     * index.
     */
    @Volatile var index = RoadIndex(emptyList())
    private var lines: List<RoadSeg> = emptyList()
    private val votes = ConcurrentHashMap<String, MutableList<SpeedVote>>()
    private val skipped = ConcurrentHashMap.newKeySet<String>()
    private var held: RoadSeg? = null
    private var challenger: RoadSeg? = null
    private var challengerHits = 0
    private var travelBearing = Double.NaN
    private var hushLat = Double.NaN
    private var hushLon = Double.NaN
    private var pendingAsk = false
    private var lastLat = Double.NaN
    private var lastLon = Double.NaN
    private var lastHere: Here? = null
    private var lastOwner = 0
    @Volatile private var roadChanged = false

    /**
     * Replaces all segments and resets the held road, the challenge, the last-fix cache and any
     * pending road change, so the next here() starts matching afresh.
     */
    fun remember(segs: List<RoadSeg>) { store(segs); held = null; clearChallenge(); lastLat = Double.NaN; lastLon = Double.NaN; lastHere = null; roadChanged = false }
    fun metersFromHeld(lat: Double, lon: Double): Double? =
        held?.let { RoadMatch.metersToSegment(lat, lon, it) }
    /**
     * Reads and clears the flag, so each confirmed road switch is reported once.
     */
    fun consumeRoadChange(): Boolean { val c = roadChanged; roadChanged = false; return c }
    fun addLines(extra: List<RoadSeg>) {
        if (extra.isEmpty()) return
        // Existing segments win on duplicate keys, and an extra whose key repeats within extra is
        // dropped after its first copy.
        val have = lines.map { it.key }.toMutableSet()
        val merged = lines.toMutableList()
        for (s in extra) if (have.add(s.key)) merged.add(s)
        store(merged)
    }
    private fun store(segs: List<RoadSeg>) { lines = segs; index = RoadIndex(segs) }
    private fun clearChallenge() { challenger = null; challengerHits = 0 }
    fun exportVotes(): Map<String, List<SpeedVote>> {
        val out = HashMap<String, List<SpeedVote>>()
        // Each list is copied under its own lock, so a concurrent note() cannot change it
        // mid-copy.
        for ((k, list) in votes) synchronized(list) { out[k] = list.toList() }
        return out
    }
    fun exportAdded(): List<RoadSeg> = lines.filter { it.key.startsWith("u") }
    fun mergeVotes(grouped: Map<String, List<SpeedVote>>) {
        for ((k, list) in grouped) for (v in list) note(k, v)
    }

    fun note(key: String, vote: SpeedVote) {
        // For a key, every caller gets the same list, and that list is the lock for the key's
        // votes.
        val list = votes.getOrPut(key) { mutableListOf() }
        // For example, with device A's vote at time 5 stored, a new A vote at 7 or at 5 replaces
        // it, while one at 3 is ignored.
        synchronized(list) {
            // Each device gets one vote per key, and its latest vote stands.
            if (list.none { it.device == vote.device && it.at > vote.at }) { list.removeAll { it.device == vote.device }; list.add(vote) }
        }
    }
    /**
     * Clears first, so keys missing from grouped lose their votes, and no per-device filtering is
     * applied as it is in mergeVotes.
     */
    fun replaceVotes(grouped: Map<String, List<SpeedVote>>) {
        votes.clear(); for ((k, list) in grouped) votes[k] = list.toMutableList()
    }
    fun skip(key: String) { skipped.add(key) }

    fun noteTravel(fromLat: Double, fromLon: Double, toLat: Double, toLon: Double, meters: Double) {
        // Moves under 12 m leave the previous bearing in place.
        if (meters < 12.0) return
        travelBearing = TripMath.bearing(fromLat, fromLon, toLat, toLon)
    }
    fun ahead(lat: Double, lon: Double, meters: Double = 500.0): Pair<Double, Double> {
        // With no bearing recorded yet, bearing 0 is used.
        val bearing = if (travelBearing.isNaN()) 0.0 else travelBearing
        return TripMath.offset(lat, lon, bearing, meters)
    }
    /**
     * Asking is suppressed within 800 m of this point.
     */
    fun hush(lat: Double, lon: Double) { hushLat = lat; hushLon = lon; pendingAsk = false }
    private fun hushed(lat: Double, lon: Double): Boolean {
        if (hushLat.isNaN() || hushLon.isNaN()) return false
        return TripMath.meters(hushLat, hushLon, lat, lon) < 800.0
    }

    private var cityCells: HashSet<Int> = hashSetOf()
    private var slowCells: HashSet<Int> = hashSetOf()
    private const val ZCELL = 0.002

    // Format: "ZMAP", version 1 (short), then city cell count + cells, slow cell count + cells.
    fun loadZones(input: InputStream) {
        val bytes = input.readBytes()
        // 10 bytes is the smallest header: 4 for the magic, 2 for the version and 4 for the city
        // count. Shorter input, a wrong magic or a version other than 1 returns early and keeps
        // the current zones.
        if (bytes.size < 10) return
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
        val magic = ByteArray(4); buf.get(magic)
        if (!magic.contentEquals("ZMAP".toByteArray())) return
        if (buf.short.toInt() != 1) return
        val city = hashSetOf<Int>()
        val slow = hashSetOf<Int>()
        // Negative or missing counts read as zero, and entries past the end of the buffer are
        // skipped.
        val ncity = buf.int.coerceAtLeast(0)
        repeat(ncity) { if (buf.remaining() >= 4) city.add(buf.int) }
        val nslow = if (buf.remaining() >= 4) buf.int.coerceAtLeast(0) else 0
        repeat(nslow) { if (buf.remaining() >= 4) slow.add(buf.int) }
        // Both sets are swapped in only after parsing finishes.
        cityCells = city
        slowCells = slow
    }

    /**
     * The key puts the 0.002-degree cell row in the upper bits and the low 16 bits of the column
     * in the lower bits. For example, lat 0.005 and lon 0.003 give cy 2, cx 1 and key 131073. Slow
     * cells are checked first, so a cell in both sets yields 40, and 0 means no zone.
     */
    fun zoneAt(lat: Double, lon: Double): Int {
        val cy = floor(lat / ZCELL).toInt(); val cx = floor(lon / ZCELL).toInt()
        val key = (cy shl 16) xor (cx and 0xFFFF)
        return when {
            key in slowCells -> 40
            key in cityCells -> 60
            else -> 0
        }
    }

    /**
     * limit is the value to show, fromRoad says whether it equals the matched road's value, askKey
     * is the key to ask a limit for, and place is 2 for a slow zone, 1 for a city zone and 0
     * otherwise.
     */
    data class Here(
        val limit: Int,
        val fromRoad: Boolean,
        val askKey: String?,
        val place: Int = 0,
    )

    fun here(lat: Double, lon: Double, moving: Boolean, ownerLimit: Int): Here {
        /**
         * A repeated identical fix with the same owner's limit returns the cached result, so it
         * does not count a second time toward a road-change challenge.
         */
        if (lat == lastLat && lon == lastLon && ownerLimit == lastOwner) lastHere?.let { return it }
        val bearingHint = if (travelBearing.isNaN()) null else travelBearing
        val fresh = index.nearest(lat, lon, bearingHint)
        /**
         * With no usable road, the result goes through finish with ask key "new" unless hushed,
         * and the last-fix cache is updated on both paths.
         */
        val seg = stick(fresh, lat, lon) ?: run {
            val ask = if (hushed(lat, lon)) null else "new"
            return finish(null, lat, lon, moving, ownerLimit, ask).also { lastLat = lat; lastLon = lon; lastHere = it; lastOwner = ownerLimit }
        }
        return decide(seg, lat, lon, moving, ownerLimit).also { lastLat = lat; lastLon = lon; lastHere = it; lastOwner = ownerLimit }
    }

    private const val STICK_NEAR_M = 120.0
    private const val DETOUR_CONFIRMS = 3

    // Keeps the held road until a different road is seen on several consecutive fixes.
    private fun stick(fresh: RoadSeg?, lat: Double, lon: Double): RoadSeg? {
        // For example, with A held, fixes seeing B, B, B on one carriageway switch to B on the
        // third. A C in between restarts the count at 1, and a fix that continues A clears it.
        val cur = held
        if (fresh == null) {
            clearChallenge()
            // With no candidate, the held road survives only within 120 m. Otherwise held is
            // cleared and null is returned.
            return if (cur != null && RoadMatch.metersToSegment(lat, lon, cur) <= STICK_NEAR_M) cur else null.also { held = it }
        }
        // A segment counts only if it has its own speed or at least one vote. An unusable one may
        // be returned for asking, but it is not made the held road.
        val usable = fresh.speed > 0 || (votes[fresh.key]?.isNotEmpty() == true)
        if (!usable) {
            clearChallenge()
            return if (cur != null && RoadMatch.metersToSegment(lat, lon, cur) <= STICK_NEAR_M) cur else fresh
        }
        // A first road, or one that RoadMatch treats as continuing the held road, is taken at once
        // without a challenge.
        if (cur == null || RoadMatch.continues(cur, fresh, lat, lon)) {
            clearChallenge(); held = fresh; return fresh
        }
        val prev = challenger
        if (prev != null && RoadMatch.sameCarriageway(prev, fresh)) challengerHits++
        else challengerHits = 1
        challenger = fresh
        return if (challengerHits >= DETOUR_CONFIRMS) {
            clearChallenge()
            // A switch to another segment with the same key does not flag a road change.
            if (cur.key != fresh.key) roadChanged = true
            held = fresh
            fresh
        } else cur
    }

    private fun decide(seg: RoadSeg, lat: Double, lon: Double, moving: Boolean, ownerLimit: Int): Here {
        // The vote outcome overrides the segment's own speed, and null means neither gives a
        // limit.
        val outcome = VoteRules.outcome(votes[seg.key] ?: emptyList())
        val limit = when {
            outcome.speed != null -> outcome.speed
            seg.speed > 0 -> seg.speed
            else -> null
        }
        // Nothing is asked when hushed or when the key was skipped. Otherwise it asks when no
        // limit is known, or when the limit rests only on votes whose outcome still asks.
        val ask = when {
            hushed(lat, lon) || seg.key in skipped -> null
            limit == null -> seg.key
            seg.speed <= 0 && outcome.speed != null && outcome.ask -> seg.key
            else -> null
        }
        return finish(limit, lat, lon, moving, ownerLimit, ask)
    }

    private fun finish(matched: Int?, lat: Double, lon: Double, moving: Boolean, ownerLimit: Int, asked: String?): Here {
        // A zone can give a result without a matched road. For example, a matched 50 in a 60 zone
        // gives place 1, and a matched 80 gives place 0.
        val zone = zoneAt(lat, lon)
        val resolved = CityRules.limit(matched, zone)
        if (resolved != null) {
            pendingAsk = false
            val place = when {
                zone == 40 && (matched == null || matched < 60) -> 2
                zone == 60 && (matched == null || matched < 60) -> 1
                else -> 0
            }
            return Here(resolved, matched != null && matched == resolved, null, place)
        }
        pendingAsk = false
        // When neither road nor zone gives a limit, the owner's limit is shown and the ask key is
        // passed through.
        return Here(ownerLimit, false, asked, 0)
    }
}
