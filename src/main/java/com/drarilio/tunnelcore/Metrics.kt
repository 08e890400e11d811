/*
 * Appends one CSV row per tunnel event to soak_metrics.csv in the app's files dir, and writes the
 * header only when the file is missing. Each row holds epoch ms, the same instant as UTC ISO-8601
 * text, the event name and a detail. Write failures are logged, never thrown.
 */
package com.drarilio.tunnelcore

import android.content.Context
import android.util.Log

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class Metrics(context: Context) {

    private val TAG = "Metrics"
    private val file = File(context.filesDir, "soak_metrics.csv")
    /**
     * SimpleDateFormat is not thread-safe, so it is only used inside the synchronized record.
     */
    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }

    init {
        if (!file.exists()) {
            runCatching { file.writeText("epoch_ms,iso8601,event,detail\n") }
                .onFailure { Log.e(TAG, "init csv failed: ${it.message}") }
        }
    }

    @Synchronized
    fun record(event: Event, detail: String = "") {
        val now = System.currentTimeMillis()
        // CSV-escape detail minimally (no commas allowed in our values).
        val safe = detail.replace(',', ';').replace('\n', ' ')
        // Example: record(Event.ERROR, "a,b\nc") writes the detail column as "a;b c", which keeps
        // each row at four columns.
        val line = "$now,${iso.format(Date(now))},${event.name},$safe\n"
        runCatching { file.appendText(line) }
            .onFailure { Log.e(TAG, "append failed: ${it.message}") }
    }

    fun path(): String = file.absolutePath

    enum class Event { CONNECTED, DISCONNECTED, ERROR, ROTATE }
}
