/*
 * Reduces yt-dlp error output to a short telemetry string. The user's real home path is masked
 * first, then an ordered list of regex steps replaces destination lines, URLs, hostnames, local
 * paths and extractor identifiers with markers. Finally whitespace is collapsed and the result is
 * cut to a length cap. Each step pairs a compiled multiline regex with a function that builds the
 * replacement from the match, and later steps see the output of earlier ones.
 */
package com.melnevio.analytics

import kotlin.text.MatchResult
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Minimizes yt-dlp stderr for telemetry: strips personal data (paths, URLs,
 * identifiers) while keeping enough structure to group and triage failures.
 */
object AnalyticsText {
    private val WHITESPACE = Regex("\\s+")

    // Start of a local filesystem path: Windows drive, UNC or ~ home, or a
    // known POSIX root directory.
    private const val PATH_START =
        "(?:[A-Za-z]:[\\\\/]|\\\\\\\\|~[\\\\/]|/(?:Users|Volumes|home|private|tmp|var|" +
            "Applications|Library|mnt|media|opt)/)"

    // Applied in order.
    private val STEPS: List<Step> =
        listOf(
            // Drop yt-dlp's `[download] Destination:` line entirely; it carries the
            // full local output path.
            step("""^\s*\[download] Destination:.*$""") { "" },
            // yt-dlp echoes the user's input verbatim here; keep only a marker.
            step("""'[^'\n]*' is not a valid URL""") { "'<input>' is not a valid URL" },
            // file:/ URLs with any number of slashes.
            step("""(?i)\bfile:/+[^\s"']*""") { "<path>" },
            // URLs with a scheme: keep scheme+host, drop userinfo and the whole
            // path/query.
            step("""(?i)\b([a-z][a-z0-9+.-]*://)(?:[^/\s"'?#@()]*@)?([^/\s"'?#@()]+)[^\s"'()]*""") {
                it.groupValues[1] + it.groupValues[2] + "/…"
            },
            // Scheme-less hostname + path: keep only the host. The lookbehind
            // skips matches that start inside a word or path.
            step("""(?i)(?<![\w./\\-])((?:[a-z0-9-]+\.)+[a-z]{2,})/[^\s"'()]*""") {
                // Example: "see example.com/a/b" becomes "see example.com/…", while
                // "x/example.com/y" is kept because a slash precedes the host.
                it.groupValues[1] + "/…"
            },
            // Quoted local paths, up to the closing quote.
            step(""""$PATH_START[^"\n]*"""") { "\"<path>\"" },
            step("""'$PATH_START[^'\n]*'""") { "'<path>'" },
            // Remaining unquoted absolute paths: from the root up to a ": "
            // separator, a quote, or end of line.
            step("""(?<![\w:/.~-])$PATH_START.*?(?=:\s|["']|$)""") { "<path>" },
            // Extractor messages ("ERROR: [site] id: …"): keep the level and
            // [site] tag, replace the text up to ": " with a marker.
            step("""\b(ERROR|WARNING): \[([A-Za-z0-9_:.-]+)] [^\n]+?(?=: )""") {
                // Example: "ERROR: [youtube] abc123: Video unavailable" becomes "ERROR: [youtube]
                // <id>: Video unavailable". The lazy match stops at the first ": ".
                it.groupValues[1] + ": [" + it.groupValues[2] + "] <id>"
            },
            // "ERROR: <number>:" lines.
            step("""\bERROR: \d+:""") { "ERROR: <id>:" },
            // Values echoed inside a KeyError repr.
            step("KeyError\\('[^']*'\\)") { "KeyError('<id>')" },
        )

    /**
     * Returns a short, anonymized summary of yt-dlp stderr, or null if empty,
     * capped at [max] chars. Best-effort, not guaranteed complete anonymization.
     */
    fun scrub(
        raw: String?,
        max: Int = 100,
        userHome: String? = System.getProperty("user.home"),
    ): String? {
        // Null, empty and whitespace-only input all return null.
        if (raw.isNullOrBlank()) return null
        // 1. The real home path first.
        var s = maskHome(raw, userHome)
        // 2. Generic patterns (also catch other users' homes in logs).
        for (st in STEPS) s = s.replace(st.regex, st.replace)
        // 3. Collapse whitespace.
        s = WHITESPACE.replace(s, " ").trim()
        // take runs after trimming, so the cap counts scrubbed characters. Input that scrubs to
        // nothing, such as a lone Destination line, also returns null.
        return s.ifEmpty { null }?.take(max)
    }

    private class Step(val regex: Regex, val replace: (MatchResult) -> String)

    /**
     * MULTILINE makes ^ and $ match at each line break, which the Destination step and the
     * unquoted-path step depend on.
     */
    private fun step(
        pattern: String,
        replace: (MatchResult) -> String,
    ) = Step(Regex(pattern, RegexOption.MULTILINE), replace)

    // Each rendering of the home path (as given and with escaped
    // backslashes) is replaced by "~" where a path separator, quote,
    // whitespace or the end follows, so a name that merely prefixes other
    // text is spared.
    private fun maskHome(
        s: String,
        userHome: String?,
    ): String {
        /**
         * Home paths of three characters or fewer, such as / or C:\, are left unmasked.
         */
        if (userHome.isNullOrBlank() || userHome.length <= 3) return s
        var out = s
        /**
         * The second form matches logs that print Windows paths with doubled backslashes. On POSIX
         * the two forms are equal, so the set holds just one.
         */
        for (home in setOf(userHome, userHome.replace("\\", "\\\\"))) {
            // Matching ignores case. Example: with home /home/u, /home/u/x.mp4 becomes ~/x.mp4,
            // but /home/user stays untouched because a letter follows the home path.
            out =
                Regex(Regex.escape(home) + """(?=[\\/"'\s]|$)""", RegexOption.IGNORE_CASE)
                    .replace(out, "~")
        }
        return out
    }
}
