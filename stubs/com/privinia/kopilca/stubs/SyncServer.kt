/*
 * A stand-in for the app's sync/auth server, serving exactly the calls KopilkaApi makes: register,
 * forgot password, login, refresh, logout, account deletion, wiping entries and entry sync. It is a
 * plain JDK HttpServer on 127.0.0.1 that keeps accounts, sessions and each account's entries and
 * positions in memory. Bodies are snake_case JSON; errors are {"detail", "code"} with a 4xx status.
 * Started from tests with start()/stop(), or standalone through main.
 */
package com.privinia.kopilca.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * In-memory sync/auth server. Access tokens live for [accessTtl], so a client that holds one longer
 * gets a 401 and has to refresh.
 *
 * Requests are handled one at a time on the HttpServer's own dispatcher thread (no executor is
 * set), so the state below needs no locking.
 */
class SyncServer(private val accessTtl: Duration = Duration.ofMinutes(15)) {

    private class Account(val email: String, val name: String, val salt: ByteArray, val hash: ByteArray) {
        val entries = HashMap<String, Stored>()
        val positions = HashMap<String, Stored>()
    }

    /** One signed-in device; its refresh token rotates, the session object stays. */
    private class Session(val email: String)

    private class Access(val session: Session, val expires: Instant)

    /** An item as pushed (kept as JSON so fields unknown here round-trip) and the sync step it was stored at. */
    private class Stored(val item: JsonObject, val changedAt: OffsetDateTime, val seq: Long)

    private class Fail(val status: Int, val code: String, val detail: String) : Exception(detail)

    private val accounts = HashMap<String, Account>()
    private val refreshTokens = HashMap<String, Session>()
    private val accessTokens = HashMap<String, Access>()

    /**
     * Counts every stored change; the sync cursor is this counter, not a clock, so a device whose
     * clock lags still hands its pushes to the others. The cursor carries [epoch] so that one from
     * an earlier run of the server (whose data is gone) asks for everything again.
     */
    private var seq = 0L
    private val epoch = token().take(8)

    private var http: HttpServer? = null

    /** Binds 127.0.0.1:[port] (0 picks a free port) and returns the base URL, e.g. http://127.0.0.1:41234. */
    fun start(port: Int = 0): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { handle(it) }
        server.start()
        http = server
        return "http://127.0.0.1:${server.address.port}"
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    private fun handle(ex: HttpExchange) {
        val (status, reply) = try {
            200 to route(ex)
        } catch (e: Fail) {
            e.status to buildJsonObject { put("detail", e.detail); put("code", e.code) }
        } catch (e: IllegalArgumentException) {
            // Malformed JSON or a wrong JSON type (kotlinx.serialization throws these subclasses).
            400 to buildJsonObject { put("detail", "Malformed request body"); put("code", "bad_request") }
        }
        val bytes = reply.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): JsonObject {
        val text = ex.requestBody.use { it.readBytes().decodeToString() }
        val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
        return when (ex.requestMethod + " " + ex.requestURI.path) {
            "POST /auth/register" -> register(body)
            "POST /auth/password/forgot" -> {
                // Same answer whether or not the account exists, so the form can't probe emails;
                // there is no mail here, so nothing is sent.
                body.str("email")
                message("If this email has an account, a reset link has been sent")
            }
            "POST /auth/login" -> {
                val acc = accounts[body.str("email").trim().lowercase()]
                if (acc == null || !acc.checks(body.str("password"))) {
                    throw Fail(401, "invalid_credentials", "Wrong email or password")
                }
                tokens(Session(acc.email))
            }
            "POST /auth/refresh" -> {
                // Removing the old token is the rotation: it works once.
                val session = refreshTokens.remove(body.str("refresh_token"))
                    ?: throw Fail(401, "invalid_refresh", "Session ended, please sign in again")
                tokens(session)
            }
            "POST /auth/logout" -> {
                refreshTokens.remove(body.str("refresh_token"))?.let { s -> endSessions { it === s } }
                message("Signed out")
            }
            "DELETE /me" -> {
                val acc = account(ex)
                // 403, not 401: a 401 would send the client to refresh and retry.
                if (!acc.checks(body.str("password"))) {
                    throw Fail(403, "wrong_password", "Wrong password")
                }
                accounts.remove(acc.email)
                endSessions { it.email == acc.email }
                message("Account deleted")
            }
            "DELETE /entries" -> {
                val acc = account(ex)
                val n = acc.entries.values.count { !it.deleted }
                acc.entries.clear()
                acc.positions.clear()
                buildJsonObject { put("deleted", n) }
            }
            "POST /entries/sync" -> sync(account(ex), body)
            else -> throw Fail(404, "not_found", "No such endpoint")
        }
    }

    private fun register(body: JsonObject): JsonObject {
        val email = body.str("email").trim().lowercase()
        val password = body.str("password")
        if (!EMAIL.matches(email)) throw Fail(422, "invalid_email", "This doesn't look like an email address")
        if (password.isEmpty()) throw Fail(422, "invalid_password", "Password must not be empty")
        if (email in accounts) throw Fail(409, "email_taken", "An account with this email already exists")
        val salt = ByteArray(16).also(random::nextBytes)
        accounts[email] = Account(email, body.str("name").trim(), salt, hash(salt, password))
        return message("Account created, you can sign in now")
    }

    /**
     * Takes the pushed items unless the stored copy is newer (those ids are rejected and the stored
     * copy is sent back), then returns everything stored after the client's cursor, tombstones too.
     */
    private fun sync(acc: Account, body: JsonObject): JsonObject {
        val since = (body["since"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?.split(':')?.takeIf { it.size == 2 && it[0] == epoch }?.get(1)?.toLongOrNull() ?: 0L
        // Every pushed item is checked before any is stored, so a bad one leaves the account as it was.
        fun pushed(key: String) = body[key]?.jsonArray.orEmpty().map { el ->
            // dirty is the client's own bookkeeping, not part of the item.
            val item = JsonObject(el.jsonObject - "dirty")
            val id = item.str("id")
            val at = runCatching { OffsetDateTime.parse(item.str("changed_at")) }
                .getOrElse { throw Fail(422, "invalid_item", "Item $id has no valid changed_at") }
            Triple(id, item, at)
        }
        val items = pushed("items")
        val positions = pushed("positions")
        val rejected = LinkedHashSet<String>()
        fun store(into: HashMap<String, Stored>, pushed: List<Triple<String, JsonObject, OffsetDateTime>>) {
            for ((id, item, at) in pushed) {
                val old = into[id]
                if (old != null && old.changedAt.isAfter(at)) rejected += id
                else into[id] = Stored(item, at, ++seq)
            }
        }
        store(acc.entries, items)
        store(acc.positions, positions)
        fun changed(store: HashMap<String, Stored>) = JsonArray(
            store.values.filter { it.seq > since || it.item.str("id") in rejected }.sortedBy { it.seq }.map { it.item },
        )
        return buildJsonObject {
            put("server_time", "$epoch:$seq")
            put("items", changed(acc.entries))
            put("positions", changed(acc.positions))
            put("rejected", JsonArray(rejected.map(::JsonPrimitive)))
        }
    }

    /** The account behind the request's bearer token; a missing, unknown or expired token is a 401. */
    private fun account(ex: HttpExchange): Account {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val access = accessTokens[token]?.takeIf { it.expires.isAfter(Instant.now()) }
            ?: throw Fail(401, "invalid_token", "Session expired, please sign in again")
        return accounts[access.session.email] ?: throw Fail(401, "invalid_token", "Account no longer exists")
    }

    private fun tokens(session: Session): JsonObject {
        val now = Instant.now()
        accessTokens.values.removeIf { !it.expires.isAfter(now) }
        val access = token().also { accessTokens[it] = Access(session, now.plus(accessTtl)) }
        val refresh = token().also { refreshTokens[it] = session }
        val acc = accounts.getValue(session.email)
        return buildJsonObject {
            put("access_token", access)
            put("refresh_token", refresh)
            put("user", buildJsonObject { put("email", acc.email); put("name", acc.name) })
        }
    }

    private fun endSessions(which: (Session) -> Boolean) {
        refreshTokens.values.removeIf(which)
        accessTokens.values.removeIf { which(it.session) }
    }

    private fun message(text: String) = buildJsonObject { put("message", text) }

    private fun JsonObject.str(key: String): String =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: throw Fail(422, "invalid_request", "Field '$key' is missing")

    private val Stored.deleted: Boolean get() = (item["deleted"] as? JsonPrimitive)?.content == "true"

    /** Compares in constant time, so the check doesn't leak how much of a guess was right. */
    private fun Account.checks(password: String) = MessageDigest.isEqual(hash, hash(salt, password))

    private companion object {
        val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        val random = SecureRandom()

        fun token(): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

        /** Passwords are kept only as salted PBKDF2 hashes, as a real server would keep them. */
        fun hash(salt: ByteArray, password: String): ByteArray =
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded
    }
}

/**
 * Standalone: `[port] [access token lifetime in seconds]`; port 0 or none picks a free one. From
 * the project root:
 * `mvn -q -B -o test-compile exec:java -Dexec.mainClass=com.privinia.kopilca.stubs.SyncServerKt -Dexec.classpathScope=test -Dexec.arguments=8080`
 * (exec.arguments, not exec.args: exec.args would also replace the arguments of the build's own
 * exec step that runs build/androidx.sh).
 */
fun main(args: Array<String>) {
    val ttl = args.getOrNull(1)?.toLong()?.let(Duration::ofSeconds) ?: Duration.ofMinutes(15)
    val url = SyncServer(ttl).start(args.getOrNull(0)?.toInt() ?: 0)
    println("Sync server listening on $url")
}
