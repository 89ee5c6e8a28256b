/*
 * The one view model of the main window. It owns the settings, the download list and the link
 * query, starts each download on its own downloader and feeds its states back through
 * DownloadStateCollector, and saves the settings and the list as JSON files in the per-user SVD
 * folder. Schedules and watches run in ScheduleRunner and WatchRunner, which keep their lists here.
 * Every flow the window reads is a StateFlow, collected with collectAsState().
 */
package com.melnevio.presentation

import com.melnevio.analytics.AmplitudeService
import com.melnevio.data.AtomicFileStore
import com.melnevio.data.DebugLog
import com.melnevio.data.ExtensionCookieJar
import com.melnevio.data.ExtensionServer
import com.melnevio.data.VideoMerger
import com.melnevio.data.WatchRequestResult
import com.melnevio.data.YtDlpBinary
import com.melnevio.data.YtDlpUpdater
import com.melnevio.data.clipboardContents
import com.melnevio.data.defaultDownloaderFactory
import com.melnevio.data.isActive
import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloadOptions
import com.melnevio.domain.DownloadState
import com.melnevio.domain.Downloader
import com.melnevio.domain.DownloaderFactory
import com.melnevio.domain.FormatQueryResult
import com.melnevio.domain.ScheduledRecording
import com.melnevio.domain.VideoFormat
import com.melnevio.domain.VideoQueryResult
import com.melnevio.domain.WatchRow
import com.melnevio.domain.WatchSort
import com.melnevio.domain.WatchTrimSetting
import com.melnevio.domain.WatchedChannel
import com.melnevio.i18n.Language
import com.melnevio.license.DownloadBlock
import com.melnevio.license.LicenseManager
import java.io.File
import java.net.URI
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Holds every flow of the main window and the actions that change them. Building it loads the
 * settings and the download list from disk and launches the init collectors, but the extension
 * server, schedules, watches and usage lines wait for start(). dispose() ends all of it.
 * downloaderFactory gives a fresh Downloader to each query and each download. extensionPort is
 * only passed to the ExtensionServer that start() builds.
 */
class MainViewModel(
    internal val downloaderFactory: DownloaderFactory = defaultDownloaderFactory,
    private val extensionPort: Int = 52525,
) {
    /**
     * SupervisorJob keeps one failing download or collector from cancelling its siblings. Every
     * launch in this class uses this scope, so dispose() stops them all by cancelling it.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The settings and download-list files sit in the parent of yt-dlp's override folder, not in
     * the override folder itself.
     */
    internal val dataDir: File = YtDlpBinary.overrideDir().parentFile
    private val settingsFile = File(dataDir, "settings.json")
    internal val downloadsFile = File(dataDir, "downloads.json")
    /**
     * ignoreUnknownKeys lets a file with fields this class lacks still load. encodeDefaults writes
     * every field, including those still at their default value.
     */
    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    val licenseManager = LicenseManager()

    /** Everything the settings menu changes, saved as one file. */
    @Serializable
    internal data class Settings(
        val language: Language? = null,
        val downloadDir: String? = null,
        val autoRetryEnabled: Boolean = true,
        val maxRetries: Int = 3,
        val clipboardMonitorEnabled: Boolean = true,
        val autoFillFilenameEnabled: Boolean = true,
        val autoQueryEnabled: Boolean = true,
        val organizeByDomain: Boolean = false,
        val organizeByChannel: Boolean = false,
        val preferredBrowser: String? = null,
        val watchDefaultKeep: Int = 0,
        val cookieNudgeDismissed: Boolean = false,
    )

    /**
     * Read once, at construction. When AtomicFileStore.read gives null, every setting starts at
     * its Settings() default.
     */
    private val settings = MutableStateFlow(
        AtomicFileStore.read(settingsFile) { json.decodeFromString(Settings.serializer(), it) } ?: Settings()
    )

    /**
     * Seeds a separate flow from the loaded settings. After this, each setter must write both its
     * own flow and, through saveSettings, the Settings copy, or the two drift apart.
     */
    private fun <T> setting(pick: (Settings) -> T): MutableStateFlow<T> = MutableStateFlow(pick(settings.value))

    /**
     * Applies the change in memory first and only then writes the file. A failed write is only
     * logged, so the in-memory value keeps the change for this run even though it is not on disk.
     */
    private fun saveSettings(change: (Settings) -> Settings) {
        settings.update(change)
        val text = json.encodeToString(Settings.serializer(), settings.value)
        runCatching { AtomicFileStore.write(settingsFile, text) { json.decodeFromString(Settings.serializer(), it) } }
            .onFailure { DebugLog.log("settings", "save failed: ${it.message}") }
    }

    /**
     * A null saved language means following the system locale. The resolved language is not
     * written back, so the file keeps null until setLanguage is called.
     */
    private val _language = setting { it.language ?: systemLanguage() }
    val language: StateFlow<Language> = _language.asStateFlow()
    /**
     * The default is the Downloads folder in the user's home. Nothing here creates it.
     */
    private val _downloadDir = setting {
        it.downloadDir ?: File(System.getProperty("user.home"), "Downloads").path
    }
    val downloadDir: StateFlow<String> = _downloadDir.asStateFlow()
    internal val _autoRetryEnabled = setting { it.autoRetryEnabled }
    val autoRetryEnabled: StateFlow<Boolean> = _autoRetryEnabled.asStateFlow()
    private val _maxRetries = setting { it.maxRetries }
    val maxRetries: StateFlow<Int> = _maxRetries.asStateFlow()
    internal val _clipboardMonitorEnabled = setting { it.clipboardMonitorEnabled }
    val clipboardMonitorEnabled: StateFlow<Boolean> = _clipboardMonitorEnabled.asStateFlow()
    private val _autoFillFilenameEnabled = setting { it.autoFillFilenameEnabled }
    val autoFillFilenameEnabled: StateFlow<Boolean> = _autoFillFilenameEnabled.asStateFlow()
    private val _autoQueryEnabled = setting { it.autoQueryEnabled }
    val autoQueryEnabled: StateFlow<Boolean> = _autoQueryEnabled.asStateFlow()
    private val _organizeByDomain = setting { it.organizeByDomain }
    val organizeByDomain: StateFlow<Boolean> = _organizeByDomain.asStateFlow()
    private val _organizeByChannel = setting { it.organizeByChannel }
    val organizeByChannel: StateFlow<Boolean> = _organizeByChannel.asStateFlow()
    /**
     * Falls back to the first installed browser in the platform's candidate order, then to
     * "chrome" even when Chrome is absent. The fallback is not saved.
     */
    private val _preferredBrowser = setting { it.preferredBrowser ?: installedBrowsers().firstOrNull() ?: "chrome" }
    val preferredBrowser: StateFlow<String> = _preferredBrowser.asStateFlow()
    private val _watchDefaultKeep = setting { it.watchDefaultKeep }
    /** Files a new watch keeps after a broadcast ends; 0 keeps everything. */
    val watchDefaultKeep: StateFlow<Int> = _watchDefaultKeep.asStateFlow()
    /**
     * Hidden at every launch. Only queryVideo shows it, on a LOGIN_REQUIRED error when the nudge
     * was never dismissed.
     */
    private val _cookieNudgeVisible = MutableStateFlow(false)
    val cookieNudgeVisible: StateFlow<Boolean> = _cookieNudgeVisible.asStateFlow()

    /**
     * loadDownloads runs during construction and reads downloadsFile and json. Those two must stay
     * declared above this line, or they are still null when it runs.
     */
    internal val _downloads = MutableStateFlow(loadDownloads())
    val downloads: StateFlow<List<DownloadItem>> = _downloads.asStateFlow()
    private val _videoQueryResult = MutableStateFlow<VideoQueryResult?>(null)
    val videoQueryResult: StateFlow<VideoQueryResult?> = _videoQueryResult.asStateFlow()
    private val _selectedFormat = MutableStateFlow<VideoFormat?>(null)
    val selectedFormat: StateFlow<VideoFormat?> = _selectedFormat.asStateFlow()
    internal val _mergeSelectMode = MutableStateFlow(false)
    val mergeSelectMode: StateFlow<Boolean> = _mergeSelectMode.asStateFlow()
    /**
     * Item ids in the order they were picked. mergeSelected joins the files in this order.
     */
    internal val _mergeSelection = MutableStateFlow<List<String>>(emptyList())
    val mergeSelection: StateFlow<List<String>> = _mergeSelection.asStateFlow()

    internal val _schedules = MutableStateFlow<List<ScheduledRecording>>(emptyList())
    val schedules: StateFlow<List<ScheduledRecording>> = _schedules.asStateFlow()
    internal val _watches = MutableStateFlow<List<WatchedChannel>>(emptyList())
    val watches: StateFlow<List<WatchedChannel>> = _watches.asStateFlow()
    /**
     * Derived from watches, watchSort and watchQuery. It changes only when recomputeVisibleWatches
     * runs.
     */
    internal val _visibleWatches = MutableStateFlow<List<WatchRow>>(emptyList())
    val visibleWatches: StateFlow<List<WatchRow>> = _visibleWatches.asStateFlow()
    internal val _watchSort = MutableStateFlow(WatchSort.ADDED)
    val watchSort: StateFlow<WatchSort> = _watchSort.asStateFlow()
    internal val _watchQuery = MutableStateFlow("")
    val watchQuery: StateFlow<String> = _watchQuery.asStateFlow()

    /**
     * The upgrade banner now showing, or null for none.
     */
    private val _upgradeHook = MutableStateFlow<UpgradeHookTrigger?>(null)
    val upgradeHook: StateFlow<UpgradeHookTrigger?> = _upgradeHook.asStateFlow()
    private val _ytDlpUpdateState = MutableStateFlow<YtDlpUpdateState>(YtDlpUpdateState.Idle)
    val ytDlpUpdateState: StateFlow<YtDlpUpdateState> = _ytDlpUpdateState.asStateFlow()
    internal val _problemReportState = MutableStateFlow<ProblemReportState>(ProblemReportState.Idle)
    val problemReportState: StateFlow<ProblemReportState> = _problemReportState.asStateFlow()

    /** Errors that open a dialog (limits, network, outdated yt-dlp). */
    internal val _downloadError = MutableSharedFlow<DownloadError>(extraBufferCapacity = 8)
    /**
     * With no collector attached, an emitted error is lost, because the flow has no replay. The
     * extra buffer of 8 lets tryEmit succeed without suspending while a slow collector catches up.
     * When that buffer is full, tryEmit returns false and the error is dropped.
     */
    val downloadError: SharedFlow<DownloadError> = _downloadError
    /** URLs the clipboard monitor passes on (see ClipboardUrlCollector). */
    internal val _detectedClipboardUrl = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val detectedClipboardUrl: SharedFlow<String> = _detectedClipboardUrl

    /**
     * A concurrent key set, because the coroutines of this scope can touch it from several Default
     * threads at once.
     */
    internal val countedCompletions: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @Volatile internal var sessionCompletedDownloads = 0
    /**
     * Atomic counters, so saves that run on different threads can add to them without a lock.
     */
    internal val listSaveCount = AtomicInteger()
    internal val listSaveNanos = AtomicLong()
    /** Watch-list saves and their time, for the usage lines (counted where the watch list is saved). */
    internal val watchSaveCount = AtomicInteger()
    internal val watchSaveNanos = AtomicLong()

    /**
     * Keyed by item id. A job entry is removed only by cancelDownload, so it can outlive its
     * coroutine.
     */
    internal val downloadJobs = ConcurrentHashMap<String, Job>()
    /**
     * Filled by launchDownload and cleared in that job's finally. cancelDownload reaches the
     * running downloader through this map.
     */
    internal val downloaders = ConcurrentHashMap<String, Downloader>()
    /**
     * Only one query runs at a time: queryVideo and both clear calls cancel this job.
     */
    private var queryJob: Job? = null
    /** The link the last query asked about, which "Switch to Chrome" queries again. */
    @Volatile private var lastQueriedUrl: String? = null
    /**
     * Kept so that cancelVideoQuery can stop the downloader's own work, not just the coroutine
     * waiting on it.
     */
    private var queryDownloader: Downloader? = null
    internal var extensionServer: ExtensionServer? = null

    /**
     * Both runners are built after the schedule and watch flows above, so those flows already
     * exist when each runner gets this view model.
     */
    internal val schedulesRunner = ScheduleRunner(this)
    internal val watchRunner = WatchRunner(this)

    init {
        // drop(1) skips the list just loaded, so startup does not write the file straight back.
        // Every later change to the list goes to PersistListCollector.
        scope.launch { _downloads.drop(1).collect(PersistListCollector(this@MainViewModel)) }
        scope.launch { clipboardContents().collect(ClipboardUrlCollector(this@MainViewModel)) }
        // License state passes through TrialActiveFlow and BooleanFilterCollector before it
        // reaches UpgradeHookCollector.
        scope.launch { TrialActiveFlow(licenseManager.licenseState).collect(BooleanFilterCollector(UpgradeHookCollector(this@MainViewModel))) }
    }

    /** Starts what runs in the background: the extension server, schedules, watches and the usage lines. */
    fun start() {
        // The browser extension's requests take the same path as manual starts, tagged with source
        // "extension". Detected videos are pushed into the clipboard URL flow. If the server fails
        // to start, the failure is only logged: extensionServer still holds the server, and the
        // rest of start() goes on.
        extensionServer = ExtensionServer(
            onDownloadRequest = { url, referer, fileName, isLive ->
                startDownload(url, fileName, referer, source = "extension", isLive = isLive)
            },
            onVideoDetected = { url, _, _ -> scope.launch { _detectedClipboardUrl.emit(url) } },
            onWatchRequest = { url -> watchRunner.addFromExtension(url) },
            appVersion = APP_VERSION,
            port = extensionPort,
        ).also { server ->
            runCatching { server.start() }.onFailure { DebugLog.log("ExtensionServer", "start failed: ${it.message}") }
        }
        schedulesRunner.start()
        watchRunner.start()
        UsageReporter(this).start()
    }

    /**
     * Stops the server first, so no new request can arrive. Every downloader is cancelled before
     * any live finalize is awaited, so they all stop together. The list is saved directly because
     * the persisting collector dies with the scope, which is cancelled last. Each step is wrapped
     * in runCatching, so one failing downloader does not halt the others.
     */
    fun dispose() {
        extensionServer?.stop()
        downloaders.values.forEach { runCatching { it.cancel() } }
        downloaders.values.forEach { runCatching { it.awaitLiveFinalize() } }
        savePersisted(_downloads.value)
        scope.cancel()
    }

    // ---- settings ----

    fun installedBrowsers(): List<String> {
        // Picks the candidate list from os.name and keeps each browser whose app or profile folder
        // exists, in list order. For example, on Windows with only the Edge folder present, it
        // returns ["edge"]. queryVideo calls this on every query, so each query repeats these file
        // checks.
        val os = System.getProperty("os.name").lowercase()
        val home = System.getProperty("user.home")
        val candidates = when {
            os.contains("mac") -> listOf(
                "safari" to "/Applications/Safari.app", "chrome" to "/Applications/Google Chrome.app",
                "firefox" to "/Applications/Firefox.app", "edge" to "/Applications/Microsoft Edge.app",
            )
            os.contains("windows") -> listOf(
                "chrome" to "$home\\AppData\\Local\\Google\\Chrome", "edge" to "$home\\AppData\\Local\\Microsoft\\Edge",
                "firefox" to "$home\\AppData\\Roaming\\Mozilla\\Firefox",
            )
            else -> listOf(
                "chrome" to "$home/.config/google-chrome", "chromium" to "$home/.config/chromium",
                "firefox" to "$home/.mozilla/firefox", "brave" to "$home/.config/BraveSoftware",
            )
        }
        return candidates.filter { File(it.second).exists() }.map { it.first }
    }

    fun setLanguage(language: Language) { _language.value = language; saveSettings { it.copy(language = language) } }
    fun setDownloadDir(dir: String) { _downloadDir.value = dir; saveSettings { it.copy(downloadDir = dir) } }
    fun setAutoRetryEnabled(enabled: Boolean) { _autoRetryEnabled.value = enabled; saveSettings { it.copy(autoRetryEnabled = enabled) } }
    fun setMaxRetries(count: Int) { _maxRetries.value = count; saveSettings { it.copy(maxRetries = count) } }
    fun setClipboardMonitorEnabled(enabled: Boolean) {
        _clipboardMonitorEnabled.value = enabled; saveSettings { it.copy(clipboardMonitorEnabled = enabled) }
    }
    fun setAutoFillFilenameEnabled(enabled: Boolean) {
        _autoFillFilenameEnabled.value = enabled; saveSettings { it.copy(autoFillFilenameEnabled = enabled) }
    }
    fun setAutoQueryEnabled(enabled: Boolean) { _autoQueryEnabled.value = enabled; saveSettings { it.copy(autoQueryEnabled = enabled) } }
    fun setOrganizeByDomain(enabled: Boolean) { _organizeByDomain.value = enabled; saveSettings { it.copy(organizeByDomain = enabled) } }
    fun setOrganizeByChannel(enabled: Boolean) { _organizeByChannel.value = enabled; saveSettings { it.copy(organizeByChannel = enabled) } }
    fun setPreferredBrowser(browser: String) { _preferredBrowser.value = browser; saveSettings { it.copy(preferredBrowser = browser) } }
    /**
     * A null keep is stored as 0, which means keeping every file.
     */
    fun setWatchDefaultKeep(keep: Int?) { _watchDefaultKeep.value = keep ?: 0; saveSettings { it.copy(watchDefaultKeep = keep ?: 0) } }

    /**
     * Also persists the dismissal, so queryVideo never shows the nudge again, even after a
     * restart.
     */
    fun dismissCookieNudge() {
        _cookieNudgeVisible.value = false
        saveSettings { it.copy(cookieNudgeDismissed = true) }
    }

    // ---- link query ----

    fun queryVideo(url: String) {
        // Replaces any running query. The new downloader replaces queryDownloader, so
        // cancelVideoQuery reaches only the latest one.
        queryJob?.cancel()
        lastQueriedUrl = url
        _selectedFormat.value = null
        // The window shows that querying has begun before the coroutine runs.
        _videoQueryResult.value = VideoQueryResult.QueryingFormats
        val downloader = downloaderFactory.create().also { queryDownloader = it }
        queryJob = scope.launch {
            // Browser cookies are asked for only from a browser that is installed.
            val browser = _preferredBrowser.value.takeIf { it in installedBrowsers() }
            val result = when (val formats = downloader.queryFormats(url, browser)) {
                is FormatQueryResult.Success -> VideoQueryResult.Formats(formats.formats, formats.title, formats.isLive, url)
                is FormatQueryResult.Error -> {
                    // A page yt-dlp cannot read may still embed a stream link.
                    _videoQueryResult.value = VideoQueryResult.ExtractingVideo
                    // Passes the preferred browser without the installed check. If extraction
                    // fails, the window shows the original queryFormats message and code, not the
                    // extraction's.
                    downloader.extractM3u8FromPage(url, _preferredBrowser.value).fold(
                        { VideoQueryResult.Extracted(it.m3u8Url, it.referer, it.title) },
                        { VideoQueryResult.Error(formats.message, formats.code) },
                    )
                }
                // A Loading answer keeps the window in the querying state.
                FormatQueryResult.Loading -> VideoQueryResult.QueryingFormats
            }
            _videoQueryResult.value = result
            // Example: a private video returns LOGIN_REQUIRED, and the nudge appears only if the
            // user never dismissed it.
            if (result is VideoQueryResult.Error && result.code == DownloadErrorCode.LOGIN_REQUIRED &&
                !settings.value.cookieNudgeDismissed
            ) _cookieNudgeVisible.value = true
        }
    }

    fun selectFormat(format: VideoFormat?) { _selectedFormat.value = format }

    /**
     * Unlike cancelVideoQuery, this leaves the downloader running and sets the result to null
     * rather than Cancelled.
     */
    fun clearVideoQuery() {
        queryJob?.cancel()
        _videoQueryResult.value = null
        _selectedFormat.value = null
    }

    fun cancelVideoQuery() {
        queryJob?.cancel()
        queryDownloader?.cancel()
        _videoQueryResult.value = VideoQueryResult.Cancelled
    }

    /** Downloads what the last query found, in the selected format (best when none is picked). */
    fun startDownloadFromQuery(fileName: String) {
        // A Formats result with no queriedUrl returns without starting anything or clearing the
        // query. An Extracted result is fetched as a non-live stream, with its page referer and no
        // format.
        when (val result = _videoQueryResult.value) {
            is VideoQueryResult.Formats -> startDownload(
                result.queriedUrl ?: return, fileName, "", "manual", result.isLive, _selectedFormat.value,
            )
            is VideoQueryResult.Extracted -> startDownload(result.m3u8Url, fileName, result.referer, "manual")
            else -> return
        }
        // Runs after either start branch, whether or not the licence rules let the download start.
        clearVideoQuery()
    }

    // ---- downloads ----

    fun startDownload(url: String, fileName: String, referer: String) = startDownload(url, fileName, referer, "manual")

    /** Adds a list item and starts it; returns its id, or null when the licence rules refuse it. */
    internal fun startDownload(
        url: String,
        fileName: String,
        referer: String,
        source: String,
        isLive: Boolean = false,
        format: VideoFormat? = null,
        sessionFile: String? = null,
    ): String? {
        // A blank URL gives null before any licence count is taken.
        if (url.isBlank()) return null
        // Built outside the lock. fileName and referer are trimmed, and a blank one becomes null.
        // The format name joins the parts that are present: height 1080, ext "mp4" and no note
        // give "1080p mp4".
        val item = DownloadItem(
            id = UUID.randomUUID().toString(),
            url = url.trim(),
            fileName = fileName.trim().ifBlank { null },
            referer = referer.trim().ifBlank { null },
            formatId = format?.formatId,
            formatName = format?.let { listOfNotNull(it.height?.let { h -> "${h}p" }, it.ext, it.note).joinToString(" ") },
            isVideoOnly = format?.isVideoOnly ?: false,
            isAudioOnly = format?.isAudioOnly ?: false,
            formatHasAudio = format?.hasAudio ?: false,
            isLive = isLive,
            maxRetries = _maxRetries.value,
            source = source,
            createdAtEpochMs = System.currentTimeMillis(),
            trialRecorded = true,
            sessionFile = sessionFile,
        )
        // Checking, recording and adding happen under one lock, because the active count comes
        // from this same list.
        synchronized(this) {
            if (!checkLicenseAllows()) return null
            licenseManager.recordDownload()
            _downloads.update { it + item }
        }
        // Runs outside the lock, so starting the downloader does not block other starts.
        launchDownload(item)
        return item.id
    }

    /**
     * Asks the licence manager, counting the items that are starting or running; a refusal opens
     * its dialog and the matching upgrade banner. Callers hold the view model's lock from this
     * check until their item is in the list, so two starts at once cannot both pass.
     */
    private fun checkLicenseAllows(): Boolean {
        // Counts the items whose state isActive() reports as active.
        val active = _downloads.value.count { it.state.isActive() }
        // A null block means the download may start.
        val block = licenseManager.checkDownloadAllowed(active) ?: return true
        val (error, hook) = when (block) {
            DownloadBlock.DAILY_LIMIT -> DownloadError.DailyLimitReached to UpgradeHookTrigger.DailyLimit
            DownloadBlock.CONCURRENT_LIMIT -> DownloadError.ConcurrentLimitReached to UpgradeHookTrigger.ConcurrentLimit
        }
        // tryEmit never suspends, which matters because callers hold the lock here.
        _downloadError.tryEmit(error)
        // A Pro user gets the error dialog, but fireUpgradeHook shows no banner.
        hook?.let { fireUpgradeHook(it) }
        return false
    }

    private fun launchDownload(item: DownloadItem) {
        // A fresh downloader each time, registered before the job launches so cancelDownload can
        // already reach it.
        val downloader = downloaderFactory.create()
        downloaders[item.id] = downloader
        downloadJobs[item.id] = scope.launch {
            try {
                downloader.download(optionsFor(item)).collect(DownloadStateCollector(this@MainViewModel, item))
            } finally {
                // The two-argument remove drops the entry only if it still holds this downloader.
                // A retry that has since registered a new downloader under the same id keeps its
                // entry.
                downloaders.remove(item.id, downloader)
            }
        }
    }

    /** Where [item] is saved: the save folder, or the site or streamer folder in it that organising picks. */
    internal fun outputDirFor(item: DownloadItem): File {
        var dir = File(_downloadDir.value)
        if (_organizeByDomain.value) extractDomain(item.url)?.let { dir = File(dir, it) }
        if (_organizeByChannel.value && item.isLive) dir = File(dir, channelName(item.url))
        return dir
    }

    internal fun optionsFor(item: DownloadItem): DownloadOptions {
        val dir = outputDirFor(item)
        // Watch and live recordings go into a folder per streamer, made here when the save folder is present.
        if (_organizeByChannel.value && item.isLive && File(_downloadDir.value).isDirectory) dir.mkdirs()
        // keepTs is set only for items started by a watch. appendTo carries the item's
        // sessionFile.
        return DownloadOptions(
            url = item.url,
            outputDir = dir.path,
            fileName = item.fileName,
            referer = item.referer,
            formatId = item.formatId,
            isVideoOnly = item.isVideoOnly,
            isAudioOnly = item.isAudioOnly,
            formatHasAudio = item.formatHasAudio,
            browser = _preferredBrowser.value,
            isLive = item.isLive,
            keepTs = item.source == "watch",
            appendTo = item.sessionFile,
        )
    }

    /**
     * For an unknown id, map yields an equal list, which StateFlow does not emit again.
     */
    fun updateDownloadState(id: String, state: DownloadState) {
        _downloads.update { list -> list.map { if (it.id == id) it.copy(state = state) else it } }
    }

    /** Cancels a download (its partial files go); a live recording is stopped and saved instead. */
    fun cancelDownload(id: String) {
        // An id missing from the list is ignored.
        val item = _downloads.value.find { it.id == id } ?: return
        downloaders[id]?.cancel()
        // A live item's job keeps running after its downloader is cancelled, so its collector can
        // save the recording and report the final state. Other downloads are marked canceled at
        // once.
        if (!item.isLive) {
            downloadJobs.remove(id)?.cancel()
            updateDownloadState(id, DownloadState.Error("canceled", code = DownloadErrorCode.CANCELED))
        }
    }

    fun removeDownload(id: String) {
        val item = _downloads.value.find { it.id == id } ?: return
        // An active item is cancelled before it leaves the list and the merge selection.
        if (item.state.isActive()) cancelDownload(id)
        _downloads.update { list -> list.filterNot { it.id == id } }
        _mergeSelection.update { it - id }
    }

    /** Starts a finished or failed item again; the licence rules judge it as they judge a new start. */
    fun retryDownload(id: String) {
        // Looking up, checking and updating happen under the same lock as startDownload. Each
        // return inside the block leaves retryDownload itself.
        val retried = synchronized(this) {
            val item = _downloads.value.find { it.id == id } ?: return
            if (item.state.isActive() || !checkLicenseAllows()) return
            // Back to Idle with one more retry: retryCount 2 becomes 3.
            item.copy(state = DownloadState.Idle, retryCount = item.retryCount + 1)
                .also { retried -> _downloads.update { list -> list.map { if (it.id == id) retried else it } } }
        }
        launchDownload(retried)
    }

    fun clearCompleted() {
        // Only Completed items go. Failed and running items stay.
        _downloads.update { list -> list.filterNot { it.state is DownloadState.Completed } }
    }

    fun submitDownloadFeedback(id: String, sentiment: String, reason: String?) {
        val item = _downloads.value.find { it.id == id } ?: return
        // The chosen sentiment is stored on the item, and the tracked event carries the item's
        // site domain and source.
        _downloads.update { list -> list.map { if (it.id == id) it.copy(feedback = sentiment) else it } }
        AmplitudeService.track(
            "download_feedback",
            mapOf("sentiment" to sentiment, "reason" to reason, "site" to extractDomain(item.url), "source" to item.source),
        )
    }

    /** Switches the cookie browser to Chrome and runs the last query again. */
    fun retryWithChrome() {
        // Saves Chrome as the setting. When nothing was queried yet, only the setting changes.
        setPreferredBrowser("chrome")
        _cookieNudgeVisible.value = false
        lastQueriedUrl?.let { queryVideo(it) }
    }

    fun extractDomain(url: String): String? =
        runCatching { URI(url.trim()).host?.removePrefix("www.") }.getOrNull()

    fun extensionCookiesAvailable(item: DownloadItem): Boolean =
        ExtensionCookieJar.shared.cookiesFor(listOfNotNull(item.url, item.referer)).isNotEmpty()

    /**
     * Writes synchronously on the calling thread. A failure is logged, and the caller goes on.
     */
    fun savePersisted(list: List<DownloadItem>) {
        val text = json.encodeToString(ListSerializer(DownloadItem.serializer()), list)
        runCatching { AtomicFileStore.write(downloadsFile, text) { json.decodeFromString(ListSerializer(DownloadItem.serializer()), it) } }
            .onFailure { DebugLog.log("persist", "download list save failed: ${it.message}") }
    }

    /** The saved list; an item that was still running when SVD closed comes back as interrupted. */
    private fun loadDownloads(): List<DownloadItem> =
        (AtomicFileStore.read(downloadsFile) { json.decodeFromString(ListSerializer(DownloadItem.serializer()), it) } ?: emptyList())
            .map {
                // The file keeps the old state until the next list change, because the init
                // collector skips the loaded value.
                if (it.state.isActive())
                    it.copy(state = DownloadState.Error("interrupted", code = DownloadErrorCode.INTERRUPTED_RESTART))
                else it
            }

    // ---- merge ----

    fun setMergeSelectMode(enabled: Boolean) {
        _mergeSelectMode.value = enabled
        // Leaving merge mode clears the selection, so a new merge always starts empty.
        if (!enabled) _mergeSelection.value = emptyList()
    }

    fun toggleMergeSelection(id: String) {
        _mergeSelection.update { if (id in it) it - id else it + id }
    }

    /** Joins the selected finished videos, in the order picked, into a new list item; the sources stay. */
    fun mergeSelected() {
        // Keeps the pick order. It skips ids that left the list, items that are not Completed and
        // paths that are not files.
        val files = _mergeSelection.value
            .mapNotNull { id -> (_downloads.value.find { it.id == id }?.state as? DownloadState.Completed)?.filePath }
            .map(::File).filter { it.isFile }
        // With fewer than two files left, nothing happens and merge mode stays on.
        if (files.size < 2) return
        val output = VideoMerger.outputFor(files.first())
        // The item's url holds the first source's path. It is added straight to the list as
        // Merging, with no licence check and no downloader.
        val item = DownloadItem(
            id = UUID.randomUUID().toString(),
            url = files.first().path,
            fileName = output.name,
            referer = null,
            state = DownloadState.Merging(0f),
            source = "merge",
            createdAtEpochMs = System.currentTimeMillis(),
        )
        _downloads.update { it + item }
        setMergeSelectMode(false)
        // MergeSelectedCollector receives the merge's progress, the source files and the new item.
        scope.launch { VideoMerger.merge(files, output).collect(MergeSelectedCollector(this@MainViewModel, files, item)) }
    }

    // ---- schedules ----

    fun addSchedule(url: String, fileName: String, referer: String, startAtMs: Long?, stopAtMs: Long?): ScheduleError? =
        schedulesRunner.add(url, fileName, referer, startAtMs, stopAtMs)
    fun cancelSchedule(id: String) = schedulesRunner.cancel(id)
    fun removeSchedule(id: String) = schedulesRunner.remove(id)
    fun saveSchedules(list: List<ScheduledRecording>) = schedulesRunner.save(list)

    // ---- watches ----

    fun addWatch(urls: String, intervalMs: Long?, retries: Int, trim: WatchTrimSetting): Pair<String?, Triple<Int, Int, Int>?> =
        watchRunner.add(urls, intervalMs, retries, trim)
    /**
     * Each change of sort or filter recomputes the visible rows at once.
     */
    fun setWatchSort(sort: WatchSort) { _watchSort.value = sort; recomputeVisibleWatches() }
    fun setWatchQuery(query: String) { _watchQuery.value = query; recomputeVisibleWatches() }
    fun pauseWatch(id: String) = watchRunner.pause(id)
    fun resumeWatch(id: String) = watchRunner.resume(id)
    fun removeWatch(id: String) = watchRunner.remove(id)
    fun setWatchTrim(id: String, trim: WatchTrimSetting?) = watchRunner.setTrim(id, trim)
    fun applyWatchIntervalToAll(intervalMs: Long): Boolean = watchRunner.applyIntervalToAll(intervalMs)
    fun saveWatches(list: List<WatchedChannel>) = watchRunner.save(list)
    fun recomputeVisibleWatches() = watchRunner.recomputeVisible()

    // ---- upgrade hooks ----

    fun fireUpgradeHook(trigger: UpgradeHookTrigger) {
        // Pro users never see a banner, and nothing is tracked for them.
        if (licenseManager.isPro) return
        _upgradeHook.value = trigger
        // Tracked each time a banner is shown, including a repeat of the same trigger.
        AmplitudeService.track("upgrade_hook_shown", mapOf("trigger" to trigger.key))
    }

    fun dismissUpgradeHook() { _upgradeHook.value = null }

    fun onUpgradeHookCtaClicked() {
        // Uses the key "hook" when no banner is set.
        AmplitudeService.track("upgrade_clicked", mapOf("trigger_source" to (_upgradeHook.value?.key ?: "hook")))
        _upgradeHook.value = null
    }

    // ---- yt-dlp update ----

    fun updateYtDlp() = runYtDlpUpdate(force = false)
    fun updateYtDlpForceReDownload() = runYtDlpUpdate(force = true)

    /** The download to retry once yt-dlp is updated (set by downloadErrorEffect). */
    @Volatile internal var pendingUpdateRetry: DownloadError.YtDlpUpdateNeeded? = null

    private fun runYtDlpUpdate(force: Boolean) {
        // A second request while a download is in progress is ignored.
        if (_ytDlpUpdateState.value is YtDlpUpdateState.Downloading) return
        // Set before the launch, so the guard above already applies before the coroutine starts.
        _ytDlpUpdateState.value = YtDlpUpdateState.Downloading(0f, "")
        scope.launch {
            val result = YtDlpUpdater.update(force) { progress, message ->
                _ytDlpUpdateState.value = YtDlpUpdateState.Downloading(progress, message)
            }
            _ytDlpUpdateState.value = if (result.error == null) YtDlpUpdateState.Success
            else YtDlpUpdateState.Error(result.error, result.canReDownload)
            // After a successful update, the saved failure is taken and cleared. The last failed
            // item with the same URL is retried. If there is none, a new download starts with
            // empty strings for a missing file name or referer. Either path can still be refused
            // by the licence rules.
            if (result.error == null) pendingUpdateRetry?.let { failed ->
                pendingUpdateRetry = null
                _downloads.value.lastOrNull { it.url == failed.url && it.state is DownloadState.Error }
                    ?.let { retryDownload(it.id) }
                    ?: startDownload(failed.url, failed.fileName.orEmpty(), failed.referer.orEmpty())
            }
        }
    }

    // ---- problem report ----

    /** Sends the debug logs and [note] to the report server (Pro only); progress in [problemReportState]. */
    fun sendProblemReport(note: String = "") = ProblemReporter.send(this, note)

    /**
     * ExpiryD1 carries a day count, but its key is the same for every count.
     */
    sealed class UpgradeHookTrigger(val key: String) {
        data object FirstDownloadComplete : UpgradeHookTrigger("upgradeHookFirstDownloadComplete")
        data object ConcurrentLimit : UpgradeHookTrigger("upgradeHookConcurrentLimit")
        data object DailyLimit : UpgradeHookTrigger("upgradeHookDailyLimit")
        data class ExpiryD1(val daysLeft: Int) : UpgradeHookTrigger("upgradeHookExpiryD1")
    }

    /**
     * The kinds of dialog that downloadError can open.
     */
    sealed class DownloadError {
        data object TrialExpired : DownloadError()
        data object DailyLimitReached : DownloadError()
        data object ConcurrentLimitReached : DownloadError()
        data class NetworkError(val message: String) : DownloadError()
        /**
         * Carries the URL, file name and referer so runYtDlpUpdate can restart the download after
         * a successful update. isLinux is read when the error is created.
         */
        data class YtDlpUpdateNeeded(
            val message: String,
            val url: String,
            val fileName: String?,
            val referer: String?,
            /** Linux installs yt-dlp through the system, so the dialog offers no in-app update. */
            val isLinux: Boolean = System.getProperty("os.name").lowercase().contains("linux"),
        ) : DownloadError()
    }

    sealed class YtDlpUpdateState {
        data object Idle : YtDlpUpdateState()
        /**
         * progress and message come from YtDlpUpdater's callback.
         */
        data class Downloading(val progress: Float, val message: String) : YtDlpUpdateState()
        data object Success : YtDlpUpdateState()
        /**
         * canReDownload comes from the updater's result.
         */
        data class Error(val error: String, val canReDownload: Boolean) : YtDlpUpdateState()
    }

    sealed class ProblemReportState {
        data object Idle : ProblemReportState()
        data object Sending : ProblemReportState()
        data object Sent : ProblemReportState()
        /** [errorKey] is the Strings key of the text to show (reportError*). */
        data class Error(val errorKey: String) : ProblemReportState()
    }

    /**
     * The reasons schedulesRunner.add can give for rejecting a schedule.
     */
    enum class ScheduleError { PAST, STOP_BEFORE_START, TOO_LONG, DUPLICATE, INVALID_DATE }

    companion object {
        const val APP_VERSION = "3.0.28"

        /**
         * Only the language code counts, so every "zh" locale, of any region, maps to simplified
         * Chinese. Any language not listed falls back to English.
         */
        private fun systemLanguage(): Language = when (Locale.getDefault().language) {
            "ko" -> Language.KOREAN
            "ja" -> Language.JAPANESE
            "zh" -> Language.CHINESE_SIMPLIFIED
            "es" -> Language.SPANISH
            else -> Language.ENGLISH
        }
    }
}
