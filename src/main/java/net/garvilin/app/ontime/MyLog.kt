/*
 * Passes each message to Android's error-level log under the given tag.
 */
package net.garvilin.app.ontime

import android.util.Log

// application log
object MyLog {
    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
