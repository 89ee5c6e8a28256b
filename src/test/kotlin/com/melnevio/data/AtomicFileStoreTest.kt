/*
 * AtomicFileStore keeps a readable copy: a corrupt primary never replaces the backup, and a read
 * of a corrupt primary comes back from the backup, the bad bytes kept aside.
 */
package com.melnevio.data

import java.io.File
import java.nio.file.Files
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals

class AtomicFileStoreTest {
    private fun parse(text: String): List<Int> = Json.parseToJsonElement(text).jsonArray.map { it.jsonPrimitive.int }

    @Test
    fun `a corrupt primary is recovered from the backup and kept aside`() {
        val dir = Files.createTempDirectory("svd-store").toFile()
        val file = File(dir, "downloads.json")
        AtomicFileStore.write(file, "[1]", ::parse)
        AtomicFileStore.write(file, "[1,2]", ::parse)
        assertEquals("[1]", AtomicFileStore.backupOf(file).readText())

        file.writeText("{broken")
        AtomicFileStore.write(file, "[1,2,3]", ::parse)
        assertEquals("[1]", AtomicFileStore.backupOf(file).readText(), "a corrupt file must not become the backup")

        file.writeText("[1,2,3")
        assertEquals(listOf(1), AtomicFileStore.read(file, ::parse))
        assertEquals("[1]", file.readText(), "primary restored from the backup")
        val aside = dir.listFiles()!!.single { it.name.startsWith("downloads.json.corrupt-") }
        assertEquals("[1,2,3", aside.readText())
    }
}
