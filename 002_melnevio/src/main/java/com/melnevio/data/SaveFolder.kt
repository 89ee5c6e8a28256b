/*
 * Answers storage checks for a save folder or a recording path from the file system alone. At most
 * one missing folder level is ever recreated.
 */
package com.melnevio.data

import java.io.File

/**
 * True when [dir] is not a directory. If only the folder itself is gone but its
 * parent exists, it is recreated first.
 *
 * Recreate exactly one level — never `mkdirs()` up a missing parent chain.
 */
fun isSaveFolderMissing(dir: String): Boolean {
    val f = File(dir)
    if (f.isDirectory) return false
    // runCatching: creating the folder can fail (e.g. access denied); treat as missing, not a crash.
    if (f.parentFile?.isDirectory == true) runCatching { f.mkdir() }
    return !f.isDirectory
}

/** True when the parent folder of [path] exists as a directory. */
fun isParentFolderVisible(path: String): Boolean =
    File(path).parentFile?.isDirectory ?: false

/**
 * True when the recording's parent folder is still visible but the file itself
 * is gone — i.e. the recording was deleted, not just the storage made
 * unavailable. When false, a missing file means only the storage is hidden.
 */
fun isRecordingDeleted(path: String): Boolean =
    isParentFolderVisible(path) && !File(path).exists()
