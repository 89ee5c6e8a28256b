/*
 * Every text the code reads (each String property of Strings) is in all five live tables and is
 * not blank.
 */
package com.melnevio.i18n

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class LanguageTablesTest {
    @Test
    fun `every key the code reads is in all five tables`() {
        val getters = Strings::class.java.declaredMethods.filter {
            it.name.startsWith("get") && it.parameterCount == 0 && it.returnType == String::class.java
        }
        assertTrue(getters.size >= 280, "${getters.size} keys")
        val missing = Language.entries.flatMap { language ->
            val strings = StringResources.get(language)
            assertEquals(language, strings.language)
            getters.mapNotNull { getter ->
                val text = runCatching { getter.invoke(strings) as String }.getOrNull()
                if (text.isNullOrBlank()) "$language.${getter.name.removePrefix("get").replaceFirstChar { it.lowercase() }}" else null
            }
        }
        assertEquals(emptyList(), missing)
    }
}
