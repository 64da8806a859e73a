/*
 * Sends JSON requests to the Kopilka server over OkHttp and keeps the signed-in session in memory.
 * Each public operation encodes a request DTO and passes it to call. call gets an access token
 * from accessToken, sends the request on the IO dispatcher through send, and on a 401 forces one
 * refresh and retries. The fields access, refresh and email are shared state; login and refresh
 * update them through take while holding mutex, and take also saves the refresh token under a
 * baseUrl-plus-email key. After a restart, restore must succeed before authorized calls work;
 * otherwise they fail with a 401 not_logged_in error.
 */
package com.privinia.kopilca.data.api

import com.privinia.kopilca.data.model.Entry
import com.privinia.kopilca.data.model.Lang
import com.privinia.kopilca.data.model.Position
import com.privinia.kopilca.data.session.RefreshTokenStore
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client for the Kopilka REST API.
 *
 *  - Auth: access JWT + refresh token (replaced on each `/auth/refresh`).
 *    An expired access token is refreshed once and the request retried. Only the
 *    refresh token persists locally (`RefreshTokenStore`);
 *    the access token is memory-only.
 */
class KopilkaApi(
    val baseUrl: String,
    private val http: OkHttpClient,
    private val store: RefreshTokenStore,
    /** Device id sent to the server with the login request. */
    private val device: String,
) {

    /**
     * Unknown response keys are ignored. Default-valued fields are still sent. Null properties are
     * left out of the body, so a null sync cursor is simply omitted.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }
    /**
     * Serializes token refreshes and the token swap in login, so only one refresh request is in
     * flight at a time.
     */
    private val mutex = Mutex()

    /**
     * Empty means no access token is held, which makes the next accessToken call refresh.
     */
    @Volatile private var access = ""
    @Volatile private var refresh = ""

    /** Account email currently signed in (empty when logged out). */
    @Volatile
    var email = ""
        private set

    /**
     * Depends only on the refresh token, so a session whose access token has expired still counts
     * as logged in.
     */
    val loggedIn: Boolean get() = refresh.isNotEmpty()

    suspend fun register(email: String, password: String, name: String): String =
        call(
            MessageDto.serializer(),
            "POST", "/auth/register",
            json.encodeToString(RegisterIn.serializer(), RegisterIn(email, password, name)),
            auth = false,
        ).message

    suspend fun forgotPassword(email: String): String =
        call(
            MessageDto.serializer(),
            "POST", "/auth/password/forgot",
            json.encodeToString(EmailIn.serializer(), EmailIn(email)),
            auth = false,
        ).message

    suspend fun login(email: String, password: String): UserDto {
        val toks = call(
            TokensDto.serializer(),
            "POST", "/auth/login",
            json.encodeToString(LoginIn.serializer(), LoginIn(email, password, device)),
            auth = false,
        )
        mutex.withLock { take(toks, email) }
        return toks.user
    }

    /** Re-establish a session from the stored refresh token. Returns false if
     * there is none or the server rejects it with 401. */
    suspend fun restore(email: String): Boolean {
        // Returns false before touching any session state when nothing is stored for this baseUrl
        // and email pair.
        val saved = withContext(Dispatchers.IO) {
            store.load(RefreshTokenStore.account(baseUrl, email))
        } ?: return false
        this.email = email
        refresh = saved
        return try {
            // A forced refresh both checks the saved token with the server and replaces it with a
            // new one.
            accessToken(true)
            true
        } catch (e: ApiError) {
            // Only a 401 clears the session; network and other errors keep the refresh token and
            // are rethrown.
            if (e.status == 401) forget()
            if (e.status == 401) false else throw e
        }
    }

    suspend fun logout() {
        // The token is captured before forget clears it, so the logout request can still send it.
        // Local state is cleared first, and any server failure is swallowed by runCatching.
        val r = refresh
        forget()
        if (r.isNotEmpty()) {
            runCatching {
                call(
                    MessageDto.serializer(),
                    "POST", "/auth/logout",
                    json.encodeToString(RefreshIn.serializer(), RefreshIn(r)),
                    auth = false, emptyOk = true,
                )
            }
        }
    }

    /** Deletes the account on the server, then forgets the local session.
     * If the request fails the session is kept. */
    suspend fun deleteAccount(password: String) {
        call(
            MessageDto.serializer(),
            "DELETE", "/me",
            json.encodeToString(PasswordIn.serializer(), PasswordIn(password)),
            emptyOk = true,
        )
        // Runs only when the DELETE returned without throwing.
        forget()
    }

    /** Deletes all entries on the server and returns the server's `deleted` count. */
    suspend fun deleteServerEntries(): Int = call(
        DeletedDto.serializer(),
        "DELETE", "/entries",
    ).deleted

    /** Posts local [items] and [positions] with the [since] cursor; an empty
     * cursor is sent as null. */
    suspend fun sync(
        since: String?,
        items: List<Entry>,
        positions: List<Position> = emptyList(),
    ): SyncOut = call(
        SyncOut.serializer(),
        "POST", "/entries/sync",
        json.encodeToString(
            SyncIn.serializer(),
            SyncIn(since = since.orEmpty().takeIf { it.isNotEmpty() }, items = items, positions = positions),
        ),
    )

    // -- Session

    private fun take(tokens: TokensDto, email: String) {
        // The stored key uses the trimmed, lowercase email. restore builds its key from the email
        // exactly as passed, so it finds this entry only when given that same form.
        this.email = email.trim().lowercase()
        access = tokens.accessToken
        // Replace the stored refresh token with the new one.
        refresh = tokens.refreshToken
        store.save(RefreshTokenStore.account(baseUrl, this.email), refresh)
    }

    private fun forget() {
        // When email is empty, nothing is deleted from the store; only the in-memory tokens are
        // cleared.
        if (email.isNotEmpty()) store.delete(RefreshTokenStore.account(baseUrl, email))
        access = ""
        refresh = ""
    }

    /**
     * Current access JWT, refreshed when missing, forced, or changed under us.
     * The refresh runs while the shared session mutex is held, so concurrent
     * expiries ask only once.
     */
    private suspend fun accessToken(force: Boolean = false, staleAccess: String? = null): String {
        mutex.withLock {
            // Without a refresh token there is no way to get an access token, so a 401 is raised
            // and call propagates it.
            if (refresh.isEmpty()) throw ApiError(
                "not_logged_in",
                Lang.t("Нужно войти", "Please sign in"),
                401,
            )
            if (!force && access.isNotEmpty()) return access
            // Another coroutine may already have refreshed. Example: a request sent with token A
            // gets a 401, and meanwhile a refresh produced B; staleAccess is A, access is B, so B
            // is returned without a second refresh.
            if (staleAccess != null && access.isNotEmpty() && access != staleAccess) {
                return access
            }
            // The refresh runs to completion even if the caller is cancelled.
            withContext(NonCancellable) {
                val toks = call(
                    TokensDto.serializer(),
                    "POST", "/auth/refresh",
                    json.encodeToString(RefreshIn.serializer(), RefreshIn(refresh)),
                    auth = false,
                )
                // Keeps the current email while storing the newly issued token pair.
                take(toks, email)
            }
            return access
        }
    }

    // -- Transport

    /**
     * Sends one API request. [auth] authorizes it, [emptyOk] accepts an empty
     * 2xx body as a [MessageDto]. A 401 on the first authorized attempt
     * refreshes the access token and retries once; any other failure
     * propagates immediately.
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun <T> call(
        serializer: KSerializer<T>,
        method: String,
        path: String,
        body: String? = null,
        auth: Boolean = true,
        emptyOk: Boolean = false,
    ): T {
        // Unauthenticated calls carry no Authorization header and never take part in the refresh
        // path.
        var token = if (auth) accessToken() else null
        repeat(2) { attempt ->               // first attempt + one retry after refresh
            val (code, text) = send(method, path, body, token)
            // Only the first authorized attempt may refresh; a 401 on the retry falls through to
            // the error branch.
            if (code == 401 && auth && attempt == 0) {
                token = accessToken(force = true, staleAccess = token)
                return@repeat
            }
            // Every outcome except a first-attempt 401 leaves call here, with either a value or an
            // ApiError.
            return when (code) {
                in 200..299 -> if (emptyOk && text.isBlank()) {
                    // This unchecked cast is valid only when T is MessageDto; every emptyOk caller
                    // passes MessageDto.serializer().
                    MessageDto() as T
                } else try {
                    json.decodeFromString(serializer, text)
                } catch (e: Exception) {
                    // A 2xx response whose body does not match the serializer becomes
                    // bad_response, carrying the HTTP status.
                    throw ApiError("bad_response", ApiError.SERVER_FAILED, code)
                }
                else -> {
                    // Error bodies are parsed leniently. For example, a 500 with a non-JSON body
                    // gives code http_500 and the generic SERVER_FAILED message.
                    val err = runCatching { json.decodeFromString(ErrorDto.serializer(), text) }.getOrNull()
                    throw ApiError(
                        err?.code ?: "http_$code",
                        err?.detail?.takeIf { it.isNotBlank() } ?: ApiError.SERVER_FAILED,
                        code,
                    )
                }
            }
        }
        // Reached only if the repeat block completes without returning.
        throw ApiError(
            "not_logged_in",
            Lang.t("Нужно войти", "Please sign in"),
            401,
        )
    }

    /** Returns `(code, body)`; a failed connection throws a network [ApiError]. */
    private suspend fun send(
        method: String,
        path: String,
        body: String?,
        token: String?,
    ): Pair<Int, String> = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(baseUrl + path)
            .method(method, body?.let {
                OneShotBody(it.toRequestBody(JSON))
            })
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .header("Accept", "application/json")
            .build()
        try {
            // use closes the response after the whole body is read as a string; HTTP error
            // statuses are returned as codes, not thrown.
            http.newCall(req).execute().use { (it.code to it.body.string()) }
        } catch (e: IOException) {
            // Only connection-level IOExceptions become the network error; the original exception
            // is not kept.
            throw ApiError("network", ApiError.NETWORK)
        }
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
