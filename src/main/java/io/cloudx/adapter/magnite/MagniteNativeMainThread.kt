/*
 * Runs view work on the main thread: at once when already there, else posted to its looper.
 */
package io.cloudx.adapter.magnite

import android.os.Handler
import android.os.Looper

internal object MagniteNativeMainThread {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun run(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else handler.post(block)
    }
}
