/*
 * Shows a web page where the user chooses whether their data may be sold, and keeps that choice in
 * the app's default shared preferences. On creation it posts the stored setting to the page as
 * form data. The page reports its choice back through the "opener" bridge, which writes the
 * preference. When the page closes its window, MyWebChromeClient calls back here and the activity
 * finishes.
 */
package com.prireria.ui.doNotSellMyData

import android.annotation.SuppressLint
import android.os.Bundle
import android.preference.PreferenceManager
import android.webkit.JavascriptInterface
import com.prireria.R
import com.prireria.logic.application.SEAApplication
import com.prireria.logic.logger.Log
import com.prireria.ui.base.BaseActivity
import kotlinx.android.synthetic.main.do_not_sell_my_data_activity.*

class DoNotSellMyDataActivity : BaseActivity() {

    val TAG = "DoNotSellMyDataActivity"

    override fun getContentId(): Int {
        return R.layout.do_not_sell_my_data_activity
    }

    // Exposed to the page as "opener"; stores the setting the page reports
    class JavaScriptInterface {
        @JavascriptInterface
        fun postMessage(sell: String, domain: String) {
            Log.d(
                "DoNotSellMyDataActivity",
                "$domain : $sell"
            )
            // Only the exact, case-sensitive string "DoNotSell" stores true; any other value, such
            // as "Sell" or "donotsell", stores false.
            DoNotSellMyDataUtils.setDoNotSellMyData(SEAApplication.getInstance(), sell.equals("DoNotSell"))

        }
    }

    // Callback that MyWebChromeClient invokes when the page closes its window.
    interface EvaluateWebEvents {
        fun onDoneButtonClicked()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        initView()
    }

    private fun initView() {
        webView.settings.javaScriptEnabled = true;
        webView.settings.domStorageEnabled = true;
        webView.settings.javaScriptCanOpenWindowsAutomatically = true;
        // Registered before the page is loaded so that scripts on it can call
        // opener.postMessage(sell, domain).
        webView.addJavascriptInterface(JavaScriptInterface(), "opener");

        webView.webChromeClient = MyWebChromeClient(object :
            EvaluateWebEvents {
            override fun onDoneButtonClicked() {
                Log.d(TAG, " onDoneButtonClicked,  DoNotSellMyDataActivity finished ")
                finish()
            }
        })
        // Reads the same key that DoNotSellMyDataUtils writes, with a default of false, so a first
        // visit sends "Sell".
        val localDoNotSellSetting = if (PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(
                    IS_DO_NOT_SELL_MY_DATA_KEY,
                    false
                )
        )
            "DoNotSell" else "Sell"
        // The POST body carries the current setting and the package name as UTF-8 form bytes.
        webView.postUrl(
            "https://www.carrier.example/dns",
            "Brand=ExampleBrand&LocaldoNotSellSetting=$localDoNotSellSetting&Site=Sell_Web&Origin_URL=${applicationContext.packageName}".toByteArray(
                charset("UTF-8")
            )
        )
    }
}
