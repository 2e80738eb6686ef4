// Stand-in for the payment SDK's logger (logging.AppLogger): writes to android.util.Log.
package logging

import android.util.Log

object AppLogger {
    fun debug(tag: String, message: String, throwable: Throwable?) { Log.d(tag, message, throwable) }
    fun error(tag: String, message: String) { Log.e(tag, message) }
}
