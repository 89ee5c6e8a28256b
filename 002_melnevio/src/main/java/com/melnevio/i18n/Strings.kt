/*
 * One language's user-facing text. values maps each key to its text, and each key is also a
 * String property of the same name, read through the map, so screens write strings.download
 * instead of looking keys up by hand. StringResources holds the five live tables.
 */
package com.melnevio.i18n

/**
 * Every text property below is delegated to [values] through Kotlin's map delegate, which looks up
 * the property's own name as the key on each read. Nothing is copied or checked when a table is
 * built, so a missing key fails with NoSuchElementException only when that property is first read.
 * A new text therefore needs a property here whose name matches its key exactly. The order of
 * properties in this class has no effect on lookup; only the order of positionalKeys matters, and
 * only for the positional constructor.
 */
class Strings(val language: Language, val values: Map<String, String>) {

    /**
     * Builds a table from texts given by position, as StringResourcesEarliest writes them: the
     * n-th text belongs to the n-th key of [positionalKeys]. Keys that list lacks are not in
     * [values], so reading their properties from such a table throws.
     */
    constructor(language: Language, vararg texts: String) :
        this(language, positionalKeys.zip(texts).toMap())

    /** The shared dialog button texts, read as strings.general.ok and strings.general.close. */
    val general = General()

    /**
     * Holds no texts of its own: each getter reads the outer table's property, so general.ok and
     * ok always give the same text, and both fail the same way when the key is absent.
     */
    inner class General {
        // "ok" is one of the positional keys, so this getter also works on a table built from
        // positional texts.
        val ok: String get() = this@Strings.ok
        // "close" is not one of the positional keys, so on a table built from positional texts
        // this getter throws when read. Only a table whose map holds "close" can serve it.
        val close: String get() = this@Strings.close
    }

    /**
     * appName and appSubtitle are the first two positional keys, so a positional table gives them
     * the first and second texts passed.
     */
    val appName: String by values
    val appSubtitle: String by values
    /**
     * From here through refererDialogHelp, none of the keys is in the positional list, so these
     * texts exist only in tables built from a full map.
     */
    val settingsLabel: String by values
    val themeLight: String by values
    val themeDark: String by values
    val stepPasteLink: String by values
    val stepPasteLinkHelp: String by values
    val refererAdd: String by values
    val refererAdded: String by values
    val stepPickQuality: String by values
    val stepPickQualityHelp: String by values
    val checkingLink: String by values
    val stepSaveTo: String by values
    val filenameAutoHint: String by values
    val filenameManualHint: String by values
    val refererDialogHelp: String by values
    /**
     * urlPlaceholder through organizeByDomain are positional keys in this same order. In the
     * positional list, urlPlaceholder comes right after appSubtitle and takes the third text.
     */
    val urlPlaceholder: String by values
    val filenamePlaceholder: String by values
    val refererPlaceholder: String by values
    val refererTooltip: String by values
    val changeFolder: String by values
    val download: String by values
    val autoDetectUrl: String by values
    val autoFillFilename: String by values
    val autoQueryVideo: String by values
    val organizeByDomain: String by values
    /**
     * organizeByChannel is not a positional key, though its neighbours on both sides are.
     */
    val organizeByChannel: String by values
    /**
     * From autoRetry through converting, the positional order matches the order here. For example,
     * a positional table must pass the autoRetry text first and the times text right after it.
     */
    val autoRetry: String by values
    val times: String by values
    val downloads: String by values
    val clearCompleted: String by values
    val noDownloads: String by values
    val noDownloadsHint: String by values
    val tryExampleHint: String by values
    val tryYoutubeSample: String by values
    val feedbackPrompt: String by values
    val feedbackThanks: String by values
    val feedbackReasonPrompt: String by values
    val feedbackReasonWrongVideo: String by values
    val feedbackReasonQuality: String by values
    val feedbackReasonFailed: String by values
    val feedbackReasonOther: String by values
    /**
     * cancel, retry and delete follow feedbackReasonOther in the positional list, the same order
     * as here.
     */
    val cancel: String by values
    val retry: String by values
    val delete: String by values
    val downloading: String by values
    val preparing: String by values
    /**
     * converting is the last positional key before completed, so the merge texts declared between
     * them here take no place in the positional order.
     */
    val converting: String by values
    /**
     * merging through detailSourceMerge are not positional keys; they exist only in full tables.
     */
    val merging: String by values
    val mergeRemaining: String by values
    val selectForMerge: String by values
    val mergeSelected: String by values
    val cancelSelection: String by values
    val mergeHint: String by values
    val detailSourceMerge: String by values
    val completed: String by values
    val failed: String by values
    val waiting: String by values
    val retrying: String by values
    val downloadFailed: String by values
    val maxRetriesExceeded: String by values
    val refererHint: String by values
    /**
     * ok is read both directly and through general.ok, and both reads go through this one
     * property.
     */
    val ok: String by values
    val openSystemSettings: String by values
    val useChrome: String by values
    val selectFolder: String by values
    val openFolder: String by values
    val queryQuality: String by values
    val queryingFormats: String by values
    val selectQuality: String by values
    val defaultQualityHint: String by values
    val audioOnly: String by values
    val queryVideo: String by values
    val queryingVideo: String by values
    val videoFound: String by values
    val streamingUrlReady: String by values
    val extractVideo: String by values
    val extractingVideo: String by values
    val extractionSuccess: String by values
    val extractionFailed: String by values
    val downloadExtracted: String by values
    /**
     * In the positional list, extractableHint is followed by the "language" key, which is read
     * through languageLabel rather than a delegated property. licenseActivation comes after that.
     */
    val extractableHint: String by values
    /** The text of the "language" key; the name [language] is the table's own Language. */
    val languageLabel: String get() = values.getValue("language")
    /**
     * licenseActivation through later follow the same order in the positional list, so each text
     * in that run lines up with these properties one for one.
     */
    val licenseActivation: String by values
    val enterLicenseKey: String by values
    val licenseKeyPlaceholder: String by values
    val licenseDialogValueProp: String by values
    val activate: String by values
    val licenseValid: String by values
    val licenseInvalid: String by values
    val licenseExpired: String by values
    val deviceLimitReached: String by values
    val networkError: String by values
    val activating: String by values
    val deactivate: String by values
    val buyLicense: String by values
    val trialMode: String by values
    val trialModeDescription: String by values
    val licensedTo: String by values
    val devicesUsed: String by values
    val trialDaysRemaining: String by values
    val trialDownloadsRemaining: String by values
    val trialExpired: String by values
    val trialExpiredMessage: String by values
    val dailyLimitReached: String by values
    val dailyLimitReachedMessage: String by values
    val concurrentLimitReached: String by values
    val concurrentLimitReachedMessage: String by values
    val upgradeToPro: String by values
    val upgradeHookFirstDownloadComplete: String by values
    val upgradeHookConcurrentLimit: String by values
    val upgradeHookDailyLimit: String by values
    val upgradeHookExpiryD1: String by values
    val upgradeHookCta: String by values
    val upgradeHookDismiss: String by values
    val manageDevices: String by values
    val registeredDevices: String by values
    val removeDevice: String by values
    val thisDevice: String by values
    val selectDeviceToRemove: String by values
    val deviceRemoved: String by values
    val updateAvailable: String by values
    val updateMessage: String by values
    val updateNow: String by values
    val later: String by values
    /**
     * updateDownloaded through updateDownloadFailedBrowser are not positional keys. In the
     * positional list, currentVersion comes straight after later.
     */
    val updateDownloaded: String by values
    val updateRunManually: String by values
    val updateShowFile: String by values
    val updateDownloadFailedBrowser: String by values
    /**
     * currentVersion through ytDlpUpdateButton are positional in this same order.
     */
    val currentVersion: String by values
    val latestVersion: String by values
    val ytDlpUpdateTitle: String by values
    val ytDlpUpdateMessage: String by values
    val ytDlpUpdatingTitle: String by values
    val ytDlpUpdatingMessage: String by values
    val ytDlpUpdateDoneTitle: String by values
    val ytDlpUpdateDoneMessage: String by values
    val ytDlpUpdateFailedTitle: String by values
    val ytDlpUpdateButton: String by values
    /**
     * ytDlpUpdateNotInstalled and ytDlpForceReDownload are not positional keys. The positional run
     * of yt-dlp texts ends at ytDlpUpdateButton, which browserForCookies follows.
     */
    val ytDlpUpdateNotInstalled: String by values
    val ytDlpForceReDownload: String by values
    /**
     * browserForCookies through cookieNudgeDismiss are positional keys in this same order.
     */
    val browserForCookies: String by values
    val browserSafari: String by values
    val browserChrome: String by values
    val browserSafariPermission: String by values
    val browserChromeRecommended: String by values
    val cookieNudgeTitle: String by values
    val cookieNudgeBody: String by values
    val cookieNudgeOpenSettings: String by values
    val cookieNudgeInstallChrome: String by values
    val cookieNudgeSwitchTo: String by values
    val cookieNudgeDismiss: String by values
    /**
     * recording, recordingElapsed, stopRecording and liveNotice are positional keys.
     * liveFileAppearsWhenDone, declared between them here, is not, so in the positional list
     * stopRecording directly follows recordingElapsed.
     */
    val recording: String by values
    val recordingElapsed: String by values
    val liveFileAppearsWhenDone: String by values
    val stopRecording: String by values
    val liveNotice: String by values
    /**
     * scheduleButton through scheduleErrorDuplicate are positional in this order. The positional
     * list then puts scheduleErrorInvalidDate right after scheduleErrorDuplicate, even though that
     * property is declared much lower here.
     */
    val scheduleButton: String by values
    val scheduleDialogTitle: String by values
    val scheduleStartLabel: String by values
    val scheduleStopLabel: String by values
    val scheduleDatePlaceholder: String by values
    val scheduleTimePlaceholder: String by values
    val schedulePresetNone: String by values
    val schedulePreset30m: String by values
    val schedulePreset1h: String by values
    val schedulePreset2h: String by values
    val scheduleListTitle: String by values
    val scheduleStatusPending: String by values
    val scheduleStatusRunning: String by values
    val scheduleStatusCompleted: String by values
    val scheduleStatusMissed: String by values
    val scheduleStatusCanceled: String by values
    val scheduleStatusFailed: String by values
    val scheduleAppMustRunNotice: String by values
    val scheduleErrorPast: String by values
    val scheduleErrorStopBeforeStart: String by values
    val scheduleErrorTooLong: String by values
    val scheduleErrorDuplicate: String by values
    /**
     * No watch text, from watchButton down to watchResume, is a positional key. The same goes for
     * the closeConfirm texts and recordingMostlyEmpty, so all of them are read only from full
     * tables.
     */
    val watchButton: String by values
    val watchDialogTitle: String by values
    val watchDialogDescription: String by values
    val watchUrlsLabel: String by values
    val watchUrlsPlaceholder: String by values
    val watchBatchResultFormat: String by values
    val watchIntervalLabel: String by values
    val watchRetriesLabel: String by values
    val watchRetriesHint: String by values
    val watchAppMustRunNotice: String by values
    val watchErrorNotPro: String by values
    val watchErrorInvalidUrl: String by values
    val watchErrorInvalidInterval: String by values
    val watchErrorInvalidRetries: String by values
    val watchErrorDuplicate: String by values
    val watchListTitle: String by values
    val watchStatusWatching: String by values
    val watchStatusRecording: String by values
    val watchStatusPaused: String by values
    val watchStatusGaveUp: String by values
    val watchProbeLive: String by values
    val watchProbeNotPublic: String by values
    val watchProbeOffline: String by values
    val watchProbeUnknown: String by values
    val watchPartsFormat: String by values
    val watchSortLabel: String by values
    val watchIntervalAllButton: String by values
    val watchIntervalAllTitle: String by values
    val watchIntervalAllApply: String by values
    val watchIntervalAllNote: String by values
    val watchSortAdded: String by values
    val watchSortName: String by values
    val watchSearchHint: String by values
    val watchSearchEmpty: String by values
    val watchDetailTitle: String by values
    val watchDetailAddress: String by values
    val watchDetailStatus: String by values
    val watchDetailInterval: String by values
    val closeConfirmTitle: String by values
    val closeConfirmBody: String by values
    val closeConfirmStay: String by values
    val closeConfirmQuit: String by values
    val watchTrimTitle: String by values
    val watchDefaultTrim: String by values
    val watchTrimToggle: String by values
    val watchTrimKeepLabel: String by values
    val watchTrimModeTrash: String by values
    val watchTrimModeDelete: String by values
    val watchTrimHint: String by values
    val watchTrimDeleteWarning: String by values
    val watchTrimTrashNote: String by values
    val watchTrimOff: String by values
    val watchTrimSummaryFormat: String by values
    val watchTrimLastFormat: String by values
    val watchErrorInvalidKeep: String by values
    val watchMinutesFormat: String by values
    val watchTimesFormat: String by values
    val watchDetailRetries: String by values
    val watchDeleteConfirm: String by values
    val watchDeleteConfirmShort: String by values
    val recordingMostlyEmpty: String by values
    val watchMergeParts: String by values
    val watchPausedLowDisk: String by values
    val watchPartBadge: String by values
    val watchPause: String by values
    val watchResume: String by values
    /**
     * Declared here, but in the positional order this key comes after scheduleErrorDuplicate and
     * before detailTypeLabel.
     */
    val scheduleErrorInvalidDate: String by values
    /**
     * detailTypeLabel through detailSourceScheduled are positional keys in this order.
     */
    val detailTypeLabel: String by values
    val detailTypeLive: String by values
    val detailTypeVideo: String by values
    val detailSourceLabel: String by values
    val detailSourceExtension: String by values
    val detailSourceManual: String by values
    val detailSourceClipboard: String by values
    val detailSourceScheduled: String by values
    /**
     * detailSourceWatch is the one text in this detail run that is not positional. In the
     * positional list, detailUrlLabel follows detailSourceScheduled directly.
     */
    val detailSourceWatch: String by values
    val detailUrlLabel: String by values
    val detailFormatLabel: String by values
    val detailFileNameLabel: String by values
    val detailRefererLabel: String by values
    val detailSaveLocationLabel: String by values
    val detailErrorLabel: String by values
    val detailCreatedAtLabel: String by values
    /**
     * errorDetailButton and errorDetailTitle end the positional list, so they take the last two
     * texts a positional table passes. If fewer texts are passed, zip drops the unmatched trailing
     * keys, which then throw when read; if more are passed, zip drops the extra texts.
     */
    val errorDetailButton: String by values
    val errorDetailTitle: String by values
    /**
     * helpSection through reportNoLicenseBody are not positional keys.
     */
    val helpSection: String by values
    val openLogFolder: String by values
    val sendProblemReport: String by values
    val reportDialogTitle: String by values
    val reportDialogBody: String by values
    val reportNoteLabel: String by values
    val reportNotePlaceholder: String by values
    val reportSend: String by values
    val reportSending: String by values
    val reportSent: String by values
    val reportErrorNoLicense: String by values
    val reportErrorRateLimited: String by values
    val reportErrorUnavailable: String by values
    val reportErrorNetwork: String by values
    val reportErrorNoteTooLong: String by values
    val reportErrorFailed: String by values
    val reportNoLicenseBody: String by values
    /**
     * close is not a positional key either, and general.close reads this property.
     */
    val close: String by values
}

/** The 168 keys of the positional tables, in the order their texts are passed. */
private val positionalKeys = listOf(
    "appName", "appSubtitle", "urlPlaceholder", "filenamePlaceholder", "refererPlaceholder",
    "refererTooltip", "changeFolder", "download", "autoDetectUrl", "autoFillFilename",
    "autoQueryVideo", "organizeByDomain", "autoRetry", "times", "downloads", "clearCompleted",
    "noDownloads", "noDownloadsHint", "tryExampleHint", "tryYoutubeSample", "feedbackPrompt",
    "feedbackThanks", "feedbackReasonPrompt", "feedbackReasonWrongVideo", "feedbackReasonQuality",
    "feedbackReasonFailed", "feedbackReasonOther", "cancel", "retry", "delete", "downloading",
    "preparing", "converting", "completed", "failed", "waiting", "retrying", "downloadFailed",
    "maxRetriesExceeded", "refererHint", "ok", "openSystemSettings", "useChrome", "selectFolder",
    "openFolder", "queryQuality", "queryingFormats", "selectQuality", "defaultQualityHint",
    "audioOnly", "queryVideo", "queryingVideo", "videoFound", "streamingUrlReady", "extractVideo",
    "extractingVideo", "extractionSuccess", "extractionFailed", "downloadExtracted",
    "extractableHint", "language", "licenseActivation", "enterLicenseKey", "licenseKeyPlaceholder",
    "licenseDialogValueProp", "activate", "licenseValid", "licenseInvalid", "licenseExpired",
    "deviceLimitReached", "networkError", "activating", "deactivate", "buyLicense", "trialMode",
    "trialModeDescription", "licensedTo", "devicesUsed", "trialDaysRemaining",
    "trialDownloadsRemaining", "trialExpired", "trialExpiredMessage", "dailyLimitReached",
    "dailyLimitReachedMessage", "concurrentLimitReached", "concurrentLimitReachedMessage",
    "upgradeToPro", "upgradeHookFirstDownloadComplete", "upgradeHookConcurrentLimit",
    "upgradeHookDailyLimit", "upgradeHookExpiryD1", "upgradeHookCta", "upgradeHookDismiss",
    "manageDevices", "registeredDevices", "removeDevice", "thisDevice", "selectDeviceToRemove",
    "deviceRemoved", "updateAvailable", "updateMessage", "updateNow", "later", "currentVersion",
    "latestVersion", "ytDlpUpdateTitle", "ytDlpUpdateMessage", "ytDlpUpdatingTitle",
    "ytDlpUpdatingMessage", "ytDlpUpdateDoneTitle", "ytDlpUpdateDoneMessage",
    "ytDlpUpdateFailedTitle", "ytDlpUpdateButton", "browserForCookies", "browserSafari",
    "browserChrome", "browserSafariPermission", "browserChromeRecommended", "cookieNudgeTitle",
    "cookieNudgeBody", "cookieNudgeOpenSettings", "cookieNudgeInstallChrome",
    "cookieNudgeSwitchTo", "cookieNudgeDismiss", "recording", "recordingElapsed", "stopRecording",
    "liveNotice", "scheduleButton", "scheduleDialogTitle", "scheduleStartLabel",
    "scheduleStopLabel", "scheduleDatePlaceholder", "scheduleTimePlaceholder",
    "schedulePresetNone", "schedulePreset30m", "schedulePreset1h", "schedulePreset2h",
    "scheduleListTitle", "scheduleStatusPending", "scheduleStatusRunning",
    "scheduleStatusCompleted", "scheduleStatusMissed", "scheduleStatusCanceled",
    "scheduleStatusFailed", "scheduleAppMustRunNotice", "scheduleErrorPast",
    "scheduleErrorStopBeforeStart", "scheduleErrorTooLong", "scheduleErrorDuplicate",
    "scheduleErrorInvalidDate", "detailTypeLabel", "detailTypeLive", "detailTypeVideo",
    "detailSourceLabel", "detailSourceExtension", "detailSourceManual", "detailSourceClipboard",
    "detailSourceScheduled", "detailUrlLabel", "detailFormatLabel", "detailFileNameLabel",
    "detailRefererLabel", "detailSaveLocationLabel", "detailErrorLabel", "detailCreatedAtLabel",
    "errorDetailButton", "errorDetailTitle"
)
