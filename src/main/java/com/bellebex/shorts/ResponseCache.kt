/*
 * Caches JSON API responses in private shared preferences, with each entry holding its write time
 * and text under a SHA-256 hex key of scope and path. get returns parsed JSON only within the
 * caller's age limit. put keeps at most 31 entries and drops writes made stale by a later remove
 * or clear.
 */
package com.bellebex.shorts

import android.content.Context
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Small API response cache kept in shared preferences, entries expire by age. */
class ResponseCache(context: Context) {
    private val prefs = context.getSharedPreferences("caca-response-cache-v019", Context.MODE_PRIVATE)
    companion object {
        // The lock and the generation counter live in the companion, so every instance shares
        // them.
        private val lock = Any(); private val epoch = AtomicLong()
    }
    val generation get() = epoch.get()
    private fun key(scope: String, path: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest("$scope|$path".toByteArray())
        return bytes.joinToString("") { "%02x".format(it.toInt() and 255) }
    }
    fun get(scope: String, path: String, maxAgeMs: Long): Any? = synchronized(lock) {
        val raw = prefs.getString(key(scope, path), null) ?: return null
        return runCatching {
            val entry = JSONObject(raw)
            val age = System.currentTimeMillis() - entry.getLong("at")
            // Negative ages, such as after a clock change, count as expired, and a missing or
            // malformed entry also yields null.
            if (age !in 0..maxAgeMs) return null
            val data = entry.getString("data")
            if (data == "null") JSONObject.NULL else if (data.startsWith("[")) JSONArray(data) else JSONObject(data)
        }.getOrNull()
    }
    @Throws(JSONException::class)
    fun put(scope: String, path: String, value: Any, expectedGeneration: Long = generation): Unit = synchronized(lock) {
        // Callers read generation before fetching and pass it here, so a response fetched before a
        // remove or clear is not written back.
        if (expectedGeneration != generation) return
        val data = value.toString()
        if (data.toByteArray().size > 512 * 1024) return
        // Entries whose time cannot be parsed sort as 0 and are removed first; with 33 entries, 3
        // are removed.
        val all = prefs.all; val edit = prefs.edit()
        // Drop the oldest entries so at most 30 remain before adding the new one
        if (all.size >= 31) all.keys.sortedBy { runCatching { JSONObject(all[it].toString()).optLong("at") }.getOrDefault(0L) }
            .take(all.size - 30).forEach(edit::remove)
        edit.putString(key(scope, path), JSONObject().put("at", System.currentTimeMillis()).put("data", data).toString()).apply()
    }
    fun remove(scope: String, path: String) = synchronized(lock) { epoch.incrementAndGet(); prefs.edit().remove(key(scope, path)).apply() }
    fun clear() = synchronized(lock) { epoch.incrementAndGet(); prefs.edit().clear().apply() }
    fun bytes(): Long = prefs.all.values.sumOf { it.toString().toByteArray().size.toLong() }
}
