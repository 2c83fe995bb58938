/*
 * Wraps the app's HTTP JSON API. Each call opens an HttpURLConnection to a fixed base URL, adding
 * the bearer token and install credentials kept in shared preferences. The reply is parsed into a
 * JSONObject, a JSONArray or JSONObject.NULL, and statuses of 400 and up raise ApiError. GET
 * replies on a short list of paths go into a ResponseCache keyed by a scope string, and most
 * writes clear that cache. The constructor runs one-time preference migrations before any request,
 * and initialize registers the install once so that later connections carry its id and token
 * headers.
 */
package com.bellebex.shorts

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class Api(private val context: Context) {
    /**
     * Holds the token, install_id, install_token, a legacy base and the migration flags; headers
     * are read from here on every connection, so a changed key affects the next request.
     */
    val prefs = context.getSharedPreferences("caca", Context.MODE_PRIVATE)
    val responses = ResponseCache(context)

    /**
     * Each migration is gated by its own flag, so it runs at most once per install; the flag is
     * set even when nothing was removed.
     */
    init {
        // Credentials bound to a local or private API base are dropped once.
        if (!prefs.getBoolean("public_api_migrated", false)) {
            val saved = prefs.getString("base", "") ?: ""
            val host = Uri.parse(saved).host.orEmpty()
            val isPrivate =
                saved.isEmpty() ||
                    host in listOf("localhost", "", "10.0.2.2") ||
                    host.startsWith("192.168.") ||
                    host.startsWith("10.") ||
                    (
                        host.startsWith("172.") &&
                            host.split(".").getOrNull(1)?.toIntOrNull()?.let { it in 16..31 } == true
                    )
            if (isPrivate) {
                prefs.edit()
                    .remove("base")
                    .remove("install_id")
                    .remove("install_token")
                    .remove("token")
                    .apply()
            }
            prefs.edit().putBoolean("public_api_migrated", true).apply()
        }
        if (!prefs.getBoolean("fixed_endpoint_v019", false)) {
            // A missing base reads as the fixed URL, so only a saved base that differs from it
            // drops the credentials.
            val changed = prefs.getString("base", "https://api.shorts.example")!! !=
                "https://api.shorts.example"
            if (changed) {
                prefs.edit().remove("install_id").remove("install_token").remove("token").apply()
            }
            prefs.edit().remove("base").putBoolean("fixed_endpoint_v019", true).apply()
            // Cached responses are cleared on this pass whether or not any credentials were
            // dropped.
            responses.clear()
        }
    }

    // The API base is fixed; assignments are ignored.
    var base: String
        get() = "https://api.shorts.example"
        set(value) {}

    /**
     * A value that differs from the stored one clears the cache before it is saved, so replies
     * fetched under one account are not served under another; re-setting the same value keeps the
     * cache.
     */
    var token: String
        get() = prefs.getString("token", "")!!
        set(v) {
            if (v != token) responses.clear()
            prefs.edit().putString("token", v).apply()
        }
    /**
     * Paths starting with "http" are used as full URLs. Anything else is appended to base, so
     * callers pass paths with a leading slash such as "/api/me".
     */
    fun absolute(path: String): String = if (path.startsWith("http")) path else base + path

    fun cacheScope(): String = "$base|${prefs.getString("install_id", "")}|$token"
    /**
     * Wallet and orders live 15 s, the listed account paths and numeric user profiles live 60 s.
     * Any other path, including one with a query string because matching is exact, gets 0 and is
     * never cached.
     */
    private fun cacheTtl(path: String): Long = when {
        path in listOf("/api/wallet", "/api/orders") -> 15_000L
        path in listOf(
            "/api/config",
            "/api/me",
            "/api/favorites",
            "/api/messages",
            "/api/agent/application",
            "/api/recommendation/preferences",
        ) -> 60_000L
        path.matches(Regex("/api/users/[0-9]+/profile")) -> 60_000L
        else -> 0L
    }

    /**
     * Uses a 24-hour age limit, far beyond the normal TTLs; request uses it as a stale fallback
     * after a failure.
     */
    fun cached(path: String): Any? = responses.get(cacheScope(), path, 24L * 60L * 60L * 1000L)

    @Throws(IOException::class)
    private fun connection(path: String, method: String, timeoutMs: Int = 60000): HttpURLConnection =
        (URL(absolute(path)).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 12000
            readTimeout = timeoutMs
            setRequestProperty("User-Agent", "Caca/${BuildConfig.VERSION_NAME} (Android; Media3)")
            setRequestProperty("Accept", "application/json")
            if (token.isNotEmpty()) setRequestProperty("Authorization", "Bearer $token")
            val installId = prefs.getString("install_id", "")!!
            if (installId.isNotEmpty()) {
                setRequestProperty("X-Install-ID", installId)
                setRequestProperty("X-Install-Token", prefs.getString("install_token", ""))
            }
        }

    private fun result(con: HttpURLConnection): Any? = try {
        val status = con.responseCode
        // Error statuses are read from errorStream; a missing body becomes "{}" so parsing still
        // yields an object.
        val text = (if (status < 400) con.inputStream else con.errorStream)?.bufferedReader()?.use { it.readText() } ?: "{}"
        val parsed = when {
            text.trim() == "null" -> JSONObject.NULL
            // A leading "[" selects JSONArray and the literal null maps to JSONObject.NULL.
            // Anything else must parse as an object, or JSONException propagates.
            text.trimStart().startsWith("[") -> JSONArray(text)
            else -> JSONObject(text)
        }
        // The detail field of an error object goes into ApiError; a non-object error body gives a
        // null detail.
        if (status >= 400) throw ApiError(status, (parsed as? JSONObject)?.opt("detail"))
        parsed
    } finally { con.disconnect() }

    @Throws(IOException::class)
    fun upload(uri: Uri, title: String, maxMb: Int = 150): Any? {
        val meta = AlbumMedia.info(context, uri, sizeRequired = true)
        // maxMb is clamped to 1..150 before the byte count is taken. For example, maxMb 500 allows
        // 150 MiB, which is 157,286,400 bytes, while the thrown message still carries the caller's
        // raw value.
        val resolvedMax = maxMb.coerceIn(1, 150).toLong() * 1024L * 1024L
        // A known size is rejected up front; the copy loop also counts bytes because the size may
        // be null.
        meta.size?.takeIf { it > resolvedMax }?.let {
            throw IllegalArgumentException("$maxMb")
        }
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("无法读取视频，请重新从相册选择")
        val boundary = "Caca${System.currentTimeMillis()}"
        val con = connection("/api/upload", "POST", timeoutMs = 240_000).apply {
            doOutput = true
            // Chunked streaming sends the body without buffering the whole file in memory.
            setChunkedStreamingMode(64 * 1024)
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        return try { con.outputStream.use { out ->
            out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\n$title\r\n").toByteArray())
            out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${meta.name}\"\r\nContent-Type: ${meta.mime}\r\n\r\n").toByteArray())
            val buffer = ByteArray(64 * 1024)
            var total = 0L
            // Reads until read returns -1. Passing the limit mid-stream throws, and the finally
            // block closes the input and disconnects.
            generateSequence { input.read(buffer).takeIf { it >= 0 } }.forEach {
                total += it
                if (total > resolvedMax) throw IllegalArgumentException("$maxMb")
                out.write(buffer, 0, it)
            }
            out.write("\r\n--$boundary--\r\n".toByteArray())
        }
            // A successful upload clears all cached responses.
            result(con).also { responses.clear() }
        } finally {
            input.close()
            con.disconnect()
        }
    }

    /**
     * Synchronized so that concurrent callers cannot both see an empty install_id and register
     * twice.
     */
    @Synchronized
    fun initialize(code: String = "") {
        // The first call registers through /api/install and stores the returned id and token;
        // later calls with a non-blank code only bind the referral. A non-blank code is saved
        // uppercased under both keys.
        if (prefs.getString("install_id", "")!!.isEmpty()) {
            val response = request("/api/install", "POST", JSONObject().put("referral_code", code).put("platform", "android")) as JSONObject
            prefs.edit().putString("install_id", response.getString("install_id")).putString("install_token", response.getString("token")).apply()
        } else if (code.isNotBlank()) {
            request("/api/referral/bind", "POST", JSONObject().put("code", code))
        }
        if (code.isNotBlank()) {
            prefs.edit().putString("invitation_code", code.uppercase()).putString("bound_invite_code", code.uppercase()).apply()
        }
    }

    fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        extraHeaders: Map<String, String> = emptyMap(),
        fresh: Boolean = false,
        timeoutMs: Int = 60000,
    ): Any? {
        // Scope and generation are captured before the network call, so the reply is stored with
        // the values seen when the call began.
        val scope = cacheScope()
        val generation = responses.generation
        val ttl = if (method == "GET") cacheTtl(path) else 0L
        // Only GETs with a positive TTL consult the cache; fresh skips the lookup but still stores
        // the new result.
        if (!fresh && ttl > 0L) responses.get(scope, path, ttl)?.let { return it }
        return try {
            val con = connection(path, method, timeoutMs).apply {
                extraHeaders.forEach { (key, value) -> setRequestProperty(key, value) }
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(body.toString().toByteArray()) }
                }
            }
            result(con).also { value ->
                if (ttl > 0L && scope == cacheScope()) responses.put(scope, path, value!!, generation)
                // Non-GET calls clear the whole cache, except the watch, play, prepare and install
                // endpoints.
                if (method != "GET" && !path.endsWith("/watch") && !path.endsWith("/play") && !path.endsWith("/prepare") && path != "/api/install") responses.clear()
            }
        } catch (error: Exception) {
            // The stale fallback applies to network exceptions and 5xx ApiErrors, never to 4xx.
            // Wallet and orders never fall back, and a changed scope skips it so another account's
            // data is not returned.
            val shouldUseStale = error !is ApiError || error.status >= 500
            if (!fresh && ttl > 0L && path !in listOf("/api/wallet", "/api/orders") && shouldUseStale && scope == cacheScope()) {
                cached(path)?.let { return it }
            }
            throw error
        }
    }

    @Throws(IOException::class)
    fun imageBytes(path: String): ByteArray {
        // Only URLs under the fixed base followed by a slash are fetched, so a full URL on another
        // host fails the require.
        require(absolute(path).startsWith("$base/")) { "图片地址无效" }
        val con = connection(path, "GET", timeoutMs = 15000)
        return try {
            if (con.responseCode !in 200..299) throw IOException("图片暂不可用")
            con.inputStream.use { input ->
                ByteArrayOutputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var total = 0
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Caps images at 8 MiB, or 8,388,608 bytes; the check runs before each
                        // write, so the output never exceeds the cap.
                        require(total + read <= 8 * 1024 * 1024)
                        output.write(buffer, 0, read)
                        total += read
                    }
                    output.toByteArray()
                }
            }
        } finally {
            con.disconnect()
        }
    }

    @Throws(IOException::class)
    fun uploadAvatar(uri: Uri): Any? {
        // The scope is captured before the JPEG conversion. If the account changes meanwhile,
        // check throws instead of uploading to the new account.
        val scope = cacheScope()
        val bytes = AlbumMedia.avatarJpeg(context, uri)
        check(scope == cacheScope()) { "账号已切换，请重新选择头像" }
        val boundary = "CacaAvatar${System.currentTimeMillis()}"
        val con = connection("/api/account/avatar", "POST").apply {
            doOutput = true
            setChunkedStreamingMode(64 * 1024)
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        return try {
            con.outputStream.use { out ->
                out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"avatar.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").toByteArray())
                out.write(bytes)
                out.write("\r\n--$boundary--\r\n".toByteArray())
            }
            result(con).also { responses.clear() }
        } finally {
            con.disconnect()
        }
    }
}
