/*
 * Passes a page's window close on to the activity's callback, which then finishes the activity.
 */
package com.prireria.ui.doNotSellMyData

import android.webkit.WebChromeClient
import android.webkit.WebView
import com.prireria.logic.logger.Log

class MyWebChromeClient(var evaluateWebEvents: DoNotSellMyDataActivity.EvaluateWebEvents) :
    WebChromeClient() {
    val TAG = "MyWebChromeClient"

    override fun onCloseWindow(window: WebView?) {
        Log.d(TAG, "onCloseWindow")
        // The callback runs before the default handling.
        evaluateWebEvents.onDoneButtonClicked()
        super.onCloseWindow(window)
    }
}
