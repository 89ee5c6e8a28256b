/*
 * What the app knows about its licence at one moment: trial running, trial over or licensed, with
 * the trial figures the title bar and the licence dialog show. LicenseManager publishes it.
 */
package com.melnevio.license

enum class LicenseStatus { TRIAL_ACTIVE, TRIAL_EXPIRED, LICENSED }

/**
 * [trialDaysRemaining] counts the started days left in the trial: 7 on the first day, 1 on the
 * last, 0 once it is over. [trialDailyLimit] is the daily cap now in force, 0 while none applies
 * (during the trial and when licensed); [trialDownloadsRemaining] is what is left of it today.
 */
data class LicenseState(
    val status: LicenseStatus,
    val trialDaysRemaining: Int,
    val trialDownloadsRemaining: Int,
    val trialDailyLimit: Int,
)

/** Why a download may not start now; LicenseManager.checkDownloadAllowed gives null when it may. */
enum class DownloadBlock { DAILY_LIMIT, CONCURRENT_LIMIT }

/** The licence server's answer to an activation, or NETWORK_ERROR when there was none. */
enum class ActivationResult { SUCCESS, INVALID, EXPIRED, DEVICE_LIMIT, NETWORK_ERROR }
