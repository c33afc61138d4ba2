/*
 * Measures a file's length, or for a folder the sum of every file beneath it by recursion, then
 * converts the result to the unit asked for.
 */
package com.app.exchangestation.util

import java.io.File

object FileSizeUtil {
    const val SIZETYPE_B = 1
    const val SIZETYPE_KB = 2
    const val SIZETYPE_MB = 3

    /** size of a file, or of all files under a folder, in the given unit */
    fun getFileOrFilesSize(filePath: String?, sizeType: Int): Double {
        val bytes = size(File(filePath ?: return 0.0)).toDouble()
        return when (sizeType) {
            SIZETYPE_KB -> bytes / 1024
            // Units are powers of 1024: 3,145,728 bytes give 3072.0 as KB and 3.0 as MB, and an
            // unknown type returns plain bytes.
            SIZETYPE_MB -> bytes / 1024 / 1024
            else -> bytes
        }
    }

    /**
     * A folder that can't be listed counts as 0, and so does a path that doesn't exist.
     */
    private fun size(file: File): Long =
        if (file.isDirectory) file.listFiles()?.sumOf { size(it) } ?: 0 else file.length()
}
