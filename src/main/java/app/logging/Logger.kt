/*
 * Thin wrappers over android.util.Log at info, debug and error levels, each taking a tag and a
 * message.
 */
package app.logging

import android.util.Log

object Logger {
    fun log(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }
}
