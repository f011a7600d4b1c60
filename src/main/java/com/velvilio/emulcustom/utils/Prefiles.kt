/*
 * Wraps one SharedPreferences, opened by init. Because prefs is lateinit, any get or put before
 * init throws. Writes use apply, so a get sees the new value at once while the write to disk
 * happens asynchronously.
 */
package com.velvilio.emulcustom.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's settings store.
 */
object Prefiles {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context, name: String, mode: Int) {
        prefs = context.getSharedPreferences(name, mode)
    }

    fun getString(key: String, default: String? = null): String? = prefs.getString(key, default)

    /** A null value removes the key. */
    fun putString(key: String, value: String?) {
        // Removing the key, instead of storing null, makes a later getString return the caller's
        // default.
        if (value == null) prefs.edit().remove(key).apply() else prefs.edit().putString(key, value).apply()
    }

    fun getInt(key: String, default: Int): Int = prefs.getInt(key, default)

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
}
