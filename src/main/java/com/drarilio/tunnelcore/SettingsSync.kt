/*
 * Keeps two JSON maps as strings in the "mpx" preferences: each pending setting key to its value,
 * and the same key to when it was queued. queuePush overwrites a key's value and stamps it.
 * snapshot returns the pending map, or null when it is empty. agesMs reports how long each key has
 * waited. clearSent drops only the keys whose sent value still equals the stored one, so a change
 * queued after a snapshot survives. Writes and snapshot hold LOCK.
 */
package com.drarilio.tunnelcore

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

/** Tiny durable queue for settings changed locally but not yet confirmed by the server. */
object SettingsSync {
    private const val PREFS = "mpx"
    private const val KEY = "settings_push_pending"
    private const val KEY_AT = "settings_push_pending_at"
    val LOCK = Any()

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Stored JSON that cannot be parsed reads as empty, so the next write replaces it.
     */
    private fun read(context: Context): JSONObject =
        runCatching { JSONObject(prefs(context).getString(KEY, "{}") ?: "{}") }
            .getOrDefault(JSONObject())

    private fun readAt(context: Context): JSONObject =
        runCatching { JSONObject(prefs(context).getString(KEY_AT, "{}") ?: "{}") }
            .getOrDefault(JSONObject())

    fun queuePush(context: Context, key: String, value: Any) {
        synchronized(LOCK) {
            val cur = read(context)
            val at = readAt(context)
            cur.put(key, value)
            at.put(key, System.currentTimeMillis())
            prefs(context).edit().putString(KEY, cur.toString()).putString(KEY_AT, at.toString()).apply()
        }
    }

    fun snapshot(context: Context): JSONObject? = synchronized(LOCK) {
        read(context).takeIf { it.length() > 0 }
    }

    fun agesMs(context: Context, values: JSONObject): JSONObject {
        val now = System.currentTimeMillis()
        val at = readAt(context)
        val out = JSONObject()
        values.keys().forEach { k ->
            val queuedAt = at.optLong(k, now)
            out.put(k, (now - queuedAt).coerceAtLeast(0))
        }
        return out
    }

    fun clearSent(context: Context, sent: JSONObject) {
        synchronized(LOCK) {
            val cur = read(context)
            val at = readAt(context)
            val remaining = JSONObject()
            val remainingAt = JSONObject()
            cur.keys().forEach { k ->
                if (!sent.has(k) || sent.opt(k) != cur.opt(k)) {
                    remaining.put(k, cur.opt(k))
                    if (at.has(k)) remainingAt.put(k, at.opt(k))
                }
            }
            prefs(context).edit().putString(KEY, remaining.toString()).putString(KEY_AT, remainingAt.toString()).apply()
        }
    }
}
