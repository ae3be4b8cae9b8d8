// Stand-in for the road server, which can't be had here: https://roads.example/api (POST /vote and
// /line, GET /limits?country= and /lines?country=) and https://roads-server.example/rehla-roads/
// (CC.rmap and CC.zones). It keeps what is posted to it per country and answers from that, and
// serves the pack files of the folder it is given. The hosts file and trust store that res.sh
// makes point both names at this machine and let the app trust its certificate.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class RoadServer(private val packs: File, port: Int = 443) : AutoCloseable {
    /** country → segment → votes {device, speed, at} */
    private val votes = HashMap<String, JSONObject>()
    /** country → lines {key, speed, lat1, lon1, lat2, lon2} */
    private val lines = HashMap<String, JSONArray>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.httpsConfigurator = HttpsConfigurator(sslContext())
        server.createContext("/api/vote") { ex -> post(ex) { o ->
            addVote(o.getString("country"), o.getString("segment"), o.getString("device"), o.getInt("speed"), o.getLong("at"))
        } }
        server.createContext("/api/line") { ex -> post(ex) { o ->
            lines.getOrPut(o.getString("country")) { JSONArray() }.put(JSONObject()
                .put("key", "u" + o.getString("device").take(8) + ":" + o.getLong("at"))
                .put("speed", o.getInt("speed"))
                .put("lat1", o.getDouble("lat1")).put("lon1", o.getDouble("lon1"))
                .put("lat2", o.getDouble("lat2")).put("lon2", o.getDouble("lon2")))
        } }
        server.createContext("/api/limits") { ex -> answer(ex, 200, synchronized(this) { (votes[country(ex)] ?: JSONObject()).toString() }.toByteArray()) }
        server.createContext("/api/lines") { ex -> answer(ex, 200, synchronized(this) { (lines[country(ex)] ?: JSONArray()).toString() }.toByteArray()) }
        server.createContext("/rehla-roads/") { ex ->
            val name = ex.requestURI.path.substringAfterLast('/')
            val file = File(packs, name)
            if (name.matches(Regex("[A-Z]{2}\\.(rmap|zones)")) && file.isFile) answer(ex, 200, file.readBytes())
            else answer(ex, 404, ByteArray(0))
        }
        server.start()
    }

    /** The votes this server holds for a country's segment, as RoadSync.pull reads them. */
    fun votesFor(country: String, segment: String): JSONArray? = synchronized(this) { votes[country]?.optJSONArray(segment) }

    /** Takes a vote as another device would post it. */
    fun addVote(country: String, segment: String, device: String, speed: Int, at: Long) = synchronized(this) {
        votes.getOrPut(country) { JSONObject() }.let { bySeg ->
            (bySeg.optJSONArray(segment) ?: JSONArray().also { bySeg.put(segment, it) })
                .put(JSONObject().put("device", device).put("speed", speed).put("at", at))
        }
    }

    override fun close() = server.stop(0)

    private fun country(ex: HttpExchange) =
        ex.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("country=") }?.substringAfter('=').orEmpty()

    private fun post(ex: HttpExchange, keep: (JSONObject) -> Unit) {
        if (ex.requestMethod != "POST") return answer(ex, 405, ByteArray(0))
        val ok = runCatching { synchronized(this) { keep(JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))) } }.isSuccess
        answer(ex, if (ok) 200 else 400, ByteArray(0))
    }

    private fun answer(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
        ex.close()
    }

    private fun sslContext(): SSLContext {
        val pass = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stubs.keystore")).use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }
}
