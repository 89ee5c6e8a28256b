/*
 * Finds .m3u8 URLs hidden in packed eval scripts on a page. urls matches each packed call and
 * skips packs that are oversized or lack an m3u8 entry. It decodes each remaining payload by
 * swapping every base-radix token for its dictionary word, then scans the decoded text for
 * scheme-prefixed .m3u8 runs. bestUrl picks one URL from that ordered list. The regexes and limits
 * are the only state the object holds, so nothing carries over between calls.
 */
package com.melnevio.data

/**
 * Pulls .m3u8 stream URLs out of a Dean-Edwards packed JS blob.
 *
 * Some pages don't ship the stream URL in plain text; they ship an
 * eval(function(p,a,c,k,e,d)...) shim whose dictionary hides it. The small
 * unpacker is re-implemented here on the JVM.
 */
object PackedM3u8 {

    // eval(function(p,a,c,k,e,d){ ... }('PAYLOAD', RADIX, COUNT, 'DICT'.split('|')
    // Escape-alternation tokenizer: naive `(.+?)','(\d+)` truncates mid-payload
    // at any ')'. `(?:[^'\\]|\\.)*` skips escaped chars. Possessive `*+` keeps a
    // large capture from backtracking. Escape `|` in split('...') — unescaped breaks it.
    private const val QUOTED = "((?:[^'\\\\]++|\\\\.)*+)"
    /**
     * Groups 1 and 4 are the raw payload and dictionary, still carrying backslash escapes. Groups
     * 2 and 3 are the radix and the word count.
     */
    private val packedPattern = Regex(
        """\}\s*\(\s*'$QUOTED'\s*,\s*(\d+)\s*,\s*(\d+)\s*,\s*'$QUOTED'\.split\(\s*'\|'\s*\)""",
    )

    // At most this many packed scripts are decoded per page.
    private const val MAX_SCRIPTS = 20

    // Per-field ceiling: longer payloads or dictionaries are skipped.
    private const val MAX_FIELD = 512 * 1024
    /**
     * Decoding stops and the pack is dropped once the rebuilt text passes this many chars.
     */
    private const val MAX_OUTPUT = 2 * 1024 * 1024
    private const val MAX_URL = 2048

    // Returns every URL found across the decoded scripts, in order, without duplicates.
    fun urls(content: String): List<String> {
        // Insertion-ordered set: a URL found in two packs keeps its first position.
        val urls = linkedSetOf<String>()
        var scripts = 0
        for (match in packedPattern.findAll(content)) {
            if (scripts >= MAX_SCRIPTS) break
            val rawCode = match.groupValues[1]
            val rawWords = match.groupValues[4]
            // The size check runs on the raw text, so oversized fields are never unescaped or
            // split.
            if (rawCode.length > MAX_FIELD || rawWords.length > MAX_FIELD) continue

            val payload = unescape(rawCode)
            // Only packs whose dictionary mentions m3u8 are decoded.
            val dictionary = unescape(rawWords).split("|")
            // This needs an exact dictionary entry m3u8; a longer word that merely contains it
            // does not count.
            if (!dictionary.contains("m3u8")) continue
            val radix = match.groupValues[2].toIntOrNull() ?: continue
            val count = match.groupValues[3].toIntOrNull() ?: continue
            if (radix !in 2..62) continue
            // Only packs that passed every filter count toward MAX_SCRIPTS, so rejected matches
            // use up none of the limit.
            scripts++

            val unpacked = unpack(payload, radix, count, dictionary) ?: continue
            urls.addAll(findM3u8Urls(unpacked))
        }
        return urls.toList()
    }

    // Non-rendition URL wins over a rendition playlist (/1080p/<token>.m3u8);
    // first extracted wins otherwise.
    fun bestUrl(content: String): String? {
        // A StackOverflowError during the scan yields no URL instead of a crash.
        val all = try {
            urls(content)
        } catch (e: StackOverflowError) {
            return null
        }
        // Example: for [.../720p/a.m3u8, .../master.m3u8] this returns master.m3u8. If every URL
        // is a rendition, the first one is returned.
        return all.firstOrNull { !renditionFolder.containsMatchIn(it) } ?: all.firstOrNull()
    }

    // Walks the unpacked code for `http(s)://…​.m3u8`: from each `.m3u8`, scans back
    // (at most MAX_URL chars, never past the previous hit) to a quote, backslash or
    // whitespace, and keeps the run from its first scheme onward.
    internal fun findM3u8Urls(code: String): List<String> {
        val urls = ArrayList<String>()
        val suffix = ".m3u8"
        var fromIndex = 0
        while (true) {
            val end = code.indexOf(suffix, fromIndex)
            if (end == -1) break
            val floor = maxOf(fromIndex, end - MAX_URL)
            var start = end
            while (start > floor && !code[start - 1].isUrlStop()) start--
            val run = code.substring(start, end)
            schemePattern.find(run)?.let { urls.add(run.substring(it.range.first) + suffix) }
            // Resuming after the suffix keeps each .m3u8 from being matched twice.
            fromIndex = end + suffix.length
        }
        return urls
    }

    private val wordPattern = Regex("""\b\w+\b""")
    private val schemePattern = Regex("https?://.")
    private val escapePattern = Regex("""\\(.)""")
    private val renditionFolder = Regex("""/\d{3,4}p/[^/]+\.m3u8$""")
    private fun Char.isUrlStop() = isWhitespace() || this == '"' || this == '\'' || this == '`' || this == '\\'

    private fun unpack(code: String, base: Int, count: Int, words: List<String>): String? {
        // Maps each encoded index to its dictionary word; empty words leave the token as is.
        val dict = HashMap<String, String>()
        for (i in 0 until minOf(count, words.size)) {
            val w = words[i]
            // Keys are the encoded indexes, so a payload token looks up directly. Indexes at or
            // beyond count or the dictionary size stay unmapped.
            if (w.isNotEmpty()) dict[encode(i, base)] = w
        }
        val out = StringBuilder()
        var last = 0
        for (m in wordPattern.findAll(code)) {
            out.append(code, last, m.range.first)
            out.append(dict[m.value] ?: m.value)
            // The length is checked after each token, so a runaway expansion stops early instead
            // of after the whole payload.
            if (out.length > MAX_OUTPUT) return null
            last = m.range.last + 1
        }
        out.append(code, last, code.length)
        return if (out.length > MAX_OUTPUT) null else out.toString()
    }

    // Dean-Edwards packer encodes the index in base `radix`, base62 alphabet
    // [0-9a-zA-Z].
    private fun encode(n: Int, base: Int): String {
        val head = if (n < base) "" else encode(n / base, base)
        val r = n % base
        // Remainders 0 to 35 use toString(36), giving 0-9 and a-z; remainders 36 to 61 shift by 29
        // to A-Z. Example: encode(100, 62) has head encode(1) = "1" and r = 38, and 38 + 29 is
        // 'C', giving "1C".
        return head + if (r > 35) (r + 29).toChar() else r.toString(36)
    }

    /**
     * Each backslash is dropped and the char after it is kept, so \' becomes '.
     */
    private fun unescape(s: String) = escapePattern.replace(s) { it.groupValues[1] }
}
