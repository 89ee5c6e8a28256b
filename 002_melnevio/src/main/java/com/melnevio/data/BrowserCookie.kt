package com.melnevio.data

import kotlinx.serialization.Serializable

/** A stored browser cookie. */
@Serializable
data class BrowserCookie(
    val domain: String,
    val name: String,
    val value: String,
    val path: String = "/",
    val secure: Boolean = false,
    val httpOnly: Boolean = false,
    val hostOnly: Boolean = false,
    val expirationDate: Double? = null,
) {
    /** Shows only the value's length, never the value itself. */
    override fun toString(): String =
        "BrowserCookie(domain=$domain, name=$name, value=<${value.length}>)"
}
