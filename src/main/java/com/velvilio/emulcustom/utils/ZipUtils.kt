package com.velvilio.emulcustom.utils

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * A deck travels as a zip of its folder, whose name is the deck's id.
 */
object ZipUtils {
    /** Writes file, or a folder with everything in it, under the entry name. */
    fun zipFiles(zos: ZipOutputStream, file: File, name: String) {
        if (file.isDirectory) {
            zos.putNextEntry(ZipEntry("$name/"))
            zos.closeEntry()
            file.listFiles()?.sortedBy { it.name }?.forEach { zipFiles(zos, it, "$name/${it.name}") }
        } else {
            zos.putNextEntry(ZipEntry(name))
            file.inputStream().use { it.copyTo(zos) }
            zos.closeEntry()
        }
    }

    /**
     * Extracts the deck folder of the zip into dir and returns the deck's id, 0 when the zip holds
     * no deck folder. Only entries inside the first folder named by a number are taken.
     */
    fun unzipFiles(zis: ZipInputStream, dir: String): Int {
        val root = File(dir).canonicalFile
        var id = 0
        while (true) {
            val entry = zis.nextEntry ?: break
            val top = entry.name.substringBefore('/')
            val entryId = if (entry.name.contains('/')) top.toIntOrNull() ?: 0 else 0
            if (entryId == 0 || (id != 0 && entryId != id)) continue
            val target = File(root, entry.name).canonicalFile
            if (!target.path.startsWith(File(root, top).canonicalPath)) continue
            id = entryId
            if (entry.isDirectory) {
                target.mkdirs()
            } else {
                target.parentFile?.mkdirs()
                target.outputStream().use { zis.copyTo(it) }
            }
        }
        return id
    }
}
