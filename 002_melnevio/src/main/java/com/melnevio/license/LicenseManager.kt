/*
 * Keeps the trial and the licence. The trial starts on the first run and lasts 7 days, during
 * which one download runs at a time; after it, one free download a day (again one at a time).
 * The trial start, the day's free-download count, a device id and an activated key are kept in
 * license.json in the per-user SVD folder. Only the licence server turns the app into PRO: a key
 * counts once the server accepts it, and a kept key is checked with the server again at each start.
 */
package com.melnevio.license

import com.melnevio.data.AtomicFileStore
import com.melnevio.data.DebugLog
import com.melnevio.data.YtDlpBinary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

/**
 * [clock] gives the current time in epoch milliseconds; tests pass their own to step past the
 * trial or into the next day.
 */
class LicenseManager(private val clock: () -> Long = System::currentTimeMillis) {

    @Serializable
    private data class Record(
        val trialStartEpochMs: Long,
        val deviceId: String,
        /** Local date (ISO) that [downloadsOnDay] counts for. */
        val countDay: String = "",
        val downloadsOnDay: Int = 0,
        val licenseKey: String? = null,
    )

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val file = File(YtDlpBinary.overrideDir().parentFile, "license.json")
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    private var record: Record = AtomicFileStore.read(file) { json.decodeFromString<Record>(it) }
        ?: Record(clock(), UUID.randomUUID().toString()).also { save(it) }

    /** Set only by a SUCCESS from the licence server. */
    @Volatile private var licensed = false

    private val _licenseState = MutableStateFlow(computeState())
    val licenseState: StateFlow<LicenseState> = _licenseState.asStateFlow()

    val isPro: Boolean get() = licenseState.value.status == LicenseStatus.LICENSED
    /** This device's id and its activated key, which the report server checks. */
    val deviceId: String get() = record.deviceId
    val licenseKey: String? get() = record.licenseKey

    init {
        // A key activated earlier is PRO again only once the server confirms it.
        record.licenseKey?.let { key ->
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { activate(key) }
        }
    }

    /**
     * Null when a download may start now, with [activeDownloads] already running; otherwise why
     * not. Past the trial, a spent daily allowance gives DAILY_LIMIT.
     */
    @Synchronized
    fun checkDownloadAllowed(activeDownloads: Int): DownloadBlock? {
        val state = refresh()
        return when {
            state.status == LicenseStatus.LICENSED -> null
            state.status == LicenseStatus.TRIAL_EXPIRED && state.trialDownloadsRemaining <= 0 ->
                DownloadBlock.DAILY_LIMIT
            activeDownloads >= MAX_CONCURRENT_FREE -> DownloadBlock.CONCURRENT_LIMIT
            else -> null
        }
    }

    /** Counts one started download against today's free allowance (only past the trial). */
    @Synchronized
    fun recordDownload() {
        if (refresh().status != LicenseStatus.TRIAL_EXPIRED) return
        val today = today()
        val used = if (record.countDay == today) record.downloadsOnDay else 0
        record = record.copy(countDay = today, downloadsOnDay = used + 1)
        save(record)
        refresh()
    }

    /**
     * Sends [key] to the licence server. Only SUCCESS makes the app PRO and keeps the key;
     * INVALID or EXPIRED forget a kept key.
     */
    suspend fun activate(key: String): ActivationResult = withContext(Dispatchers.IO) {
        val trimmed = key.trim()
        val body = buildJsonObject {
            put("license_key", trimmed)
            put("device_id", record.deviceId)
        }
        val result = try {
            val request = HttpRequest.newBuilder(URI.create(ACTIVATE_URL))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build()
            val response = http.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() >= 500) ActivationResult.NETWORK_ERROR
            else answerOf(response.body())
        } catch (e: IOException) {
            DebugLog.log("license", "activation unreachable: ${e.javaClass.simpleName} ${DebugLog.brief(e.message, 200)}")
            ActivationResult.NETWORK_ERROR
        }
        DebugLog.log("license", "activation: $result")
        synchronized(this@LicenseManager) {
            when (result) {
                ActivationResult.SUCCESS -> {
                    licensed = true
                    record = record.copy(licenseKey = trimmed)
                    save(record)
                }
                ActivationResult.INVALID, ActivationResult.EXPIRED -> if (record.licenseKey == trimmed) {
                    record = record.copy(licenseKey = null)
                    save(record)
                }
                else -> Unit
            }
            refresh()
        }
        result
    }

    /** The server answers `{"result": "valid" | "invalid" | "expired" | "device_limit"}`. */
    private fun answerOf(body: String): ActivationResult {
        val answer = runCatching {
            json.parseToJsonElement(body).jsonObject["result"]?.jsonPrimitive?.content
        }.getOrNull()
        return when (answer) {
            "valid" -> ActivationResult.SUCCESS
            "expired" -> ActivationResult.EXPIRED
            "device_limit" -> ActivationResult.DEVICE_LIMIT
            else -> ActivationResult.INVALID
        }
    }

    private fun refresh(): LicenseState = computeState().also { _licenseState.value = it }

    private fun computeState(): LicenseState {
        if (licensed) return LicenseState(LicenseStatus.LICENSED, 0, 0, 0)
        val daysUsed = ((clock() - record.trialStartEpochMs).coerceAtLeast(0) / DAY_MS).toInt()
        val daysLeft = (TRIAL_DAYS - daysUsed).coerceAtLeast(0)
        if (daysLeft > 0) return LicenseState(LicenseStatus.TRIAL_ACTIVE, daysLeft, 0, 0)
        val used = if (record.countDay == today()) record.downloadsOnDay else 0
        return LicenseState(
            LicenseStatus.TRIAL_EXPIRED, 0, (FREE_DAILY_DOWNLOADS - used).coerceAtLeast(0), FREE_DAILY_DOWNLOADS,
        )
    }

    private fun today(): String = Instant.ofEpochMilli(clock()).atZone(ZoneId.systemDefault()).toLocalDate().toString()

    private fun save(r: Record) {
        runCatching { AtomicFileStore.write(file, json.encodeToString(Record.serializer(), r)) { json.decodeFromString<Record>(it) } }
            .onFailure { DebugLog.log("license", "could not save ${file.name}: ${it.message}") }
    }

    companion object {
        const val TRIAL_DAYS = 7
        const val FREE_DAILY_DOWNLOADS = 1
        const val MAX_CONCURRENT_FREE = 1
        /** The licence server; activation goes nowhere else. */
        private const val ACTIVATE_URL = "https://license.svd-app.example/v1/activate"
        private const val DAY_MS = 24L * 60 * 60 * 1000
    }
}
