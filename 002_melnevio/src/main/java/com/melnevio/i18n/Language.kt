/*
 * The five languages SVD is translated into; code is the ISO code sent with analytics.
 */
package com.melnevio.i18n

enum class Language(val code: String) {
    KOREAN("ko"),
    ENGLISH("en"),
    JAPANESE("ja"),
    CHINESE_SIMPLIFIED("zh"),
    SPANISH("es"),
}
