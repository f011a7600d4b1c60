package com.velvilio.emulcustom.data

import android.content.Context
import com.google.gson.Gson
import com.velvilio.emulcustom.keyinfo.CstButtonInfo
import com.velvilio.emulcustom.keyinfo.CstPageInfo
import java.io.File

/**
 * The saved decks. Each deck has its own folder, named by its id, under the app's files: page.json
 * with its CstPageInfo, bg.png, and a folder Key-<id> for each button with info.json (its
 * CstButtonInfo), its images and its sound, so that a deck zips whole. decks.json keeps the order
 * of the deck list.
 */
object DataManager {
    private const val LIST_FILE = "decks.json"
    private const val PAGE_FILE = "page.json"
    private const val BUTTON_FILE = "info.json"

    private val gson = Gson()
    private lateinit var root: File

    val customPageList = ArrayList<CstPageInfo>()

    fun init(context: Context) {
        root = context.filesDir
        customPageList.clear()
        val ids = read(File(root, LIST_FILE), Array<Int>::class.java) ?: return
        ids.mapNotNullTo(customPageList) { loadPageInfo(it) }
    }

    /** Saves the order of the deck list; the "add" entry (id 0) is not a deck. */
    fun saveCstPageList() {
        write(File(root, LIST_FILE), customPageList.map { it.id }.filter { it != 0 })
    }

    fun loadPageInfo(id: Int): CstPageInfo? = read(File(File(root, "$id"), PAGE_FILE), CstPageInfo::class.java)

    fun savePageInfo(info: CstPageInfo) {
        write(File(File(root, "${info.id}"), PAGE_FILE), info)
    }

    fun loadCstBtnInfo(pageId: Int, btnId: Int): CstButtonInfo? =
        read(File(File(root, "$pageId"), "Key-$btnId${File.separator}$BUTTON_FILE"), CstButtonInfo::class.java)

    fun saveCstBtnInfo(pageId: Int, info: CstButtonInfo) {
        write(File(File(root, "$pageId"), "Key-${info.id}${File.separator}$BUTTON_FILE"), info)
    }

    private fun <T> read(file: File, type: Class<T>): T? =
        if (file.isFile) runCatching { gson.fromJson(file.readText(), type) }.getOrNull() else null

    private fun write(file: File, data: Any) {
        file.parentFile?.mkdirs()
        file.writeText(gson.toJson(data))
    }
}
