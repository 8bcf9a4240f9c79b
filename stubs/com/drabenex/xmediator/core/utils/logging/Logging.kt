/*
 * Stand-in for the XMediator host SDK's logging (not served by any registry): each message goes
 * to android.util.Log under its category's name.
 */
package com.drabenex.xmediator.core.utils.logging

import android.util.Log

class Category(val name: String) {
    companion object {
        val AppHarbr = Category("AppHarbr")
    }
}

object XMediatorLogger {
    fun debug(category: Category, message: () -> String) = log(Log.DEBUG, category, message)
    fun info(category: Category, message: () -> String) = log(Log.INFO, category, message)
    fun warning(category: Category, message: () -> String) = log(Log.WARN, category, message)
    fun error(category: Category, message: () -> String) = log(Log.ERROR, category, message)

    private fun log(priority: Int, category: Category, message: () -> String) {
        Log.println(priority, "XMediator-${category.name}", message())
    }
}
