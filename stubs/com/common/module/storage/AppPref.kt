// Stand-in for the outside module com.common.module (not served by any registry): the app's
// settings store, kept in the app's SharedPreferences.
package com.common.module.storage

import android.content.Context
import android.content.SharedPreferences

class AppPref private constructor(context: Context) {

    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    fun setValue(key: String, value: Any) {
        val editor = sharedPreferences.edit()
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> throw IllegalArgumentException("Unsupported value for $key: $value")
        }
        editor.apply()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(key: String, default: T): T = when (default) {
        is Boolean -> sharedPreferences.getBoolean(key, default)
        is String -> sharedPreferences.getString(key, default)
        is Int -> sharedPreferences.getInt(key, default)
        is Long -> sharedPreferences.getLong(key, default)
        is Float -> sharedPreferences.getFloat(key, default)
        else -> throw IllegalArgumentException("Unsupported default for $key: $default")
    } as T

    companion object {
        private var instance: AppPref? = null

        fun initialize(context: Context) {
            instance = AppPref(context.applicationContext)
        }

        fun getInstance(): AppPref = instance!!
    }
}
