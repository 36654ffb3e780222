/*
 * Tests the settings screen, the send-logs action and the about and do-not-sell pages under
 * Robolectric. Each test starts signed in, with a SettingsFragmentActivity whose preference list
 * is driven by tap and pick. These helpers click rows and confirm number-picker dialogs, then idle
 * the main looper so posted work finishes before the assertions. Service starts are cleared during
 * setup, so nextServiceState reads, in order, only the AlertManagerService starts the test itself
 * causes. The PostedWebView shadow stands in for WebView only in the test that names it, and
 * records the form body the do-not-sell page posts.
 */
package com.prireria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.prireria.logic.data.DataStore;
import com.prireria.logic.service.AlertManagerService;
import com.prireria.ui.AboutDisclaimerActivity;
import com.prireria.ui.SettingsFragmentActivity;
import com.prireria.ui.doNotSellMyData.DoNotSellMyDataActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

public class SettingsTest extends AppTestBase {

    /** Keeps what the page was posted, which the stock WebView shadow drops. */
    @Implements(WebView.class)
    public static class PostedWebView extends ShadowWebView {
        /**
         * Both fields stay null until postUrl runs on this view.
         */
        String url;
        String data;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            this.url = url;
            // The posted bytes are decoded as UTF-8, so tests can search the form fields as text.
            this.data = new String(postData, StandardCharsets.UTF_8);
        }
    }

    private SharedPreferences prefs;
    private SettingsFragmentActivity settings;
    private ListView list;

    @Before
    public void openSettings() {
        OnboardingTest.signIn(app, true);
        prefs = app.getSharedData();
        settings = Robolectric.buildActivity(SettingsFragmentActivity.class).setup().get();
        // The fragment's list holds one row per preference, and tap looks up rows by the item's
        // key.
        list = ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.fragment_container)).getListView();
        // Drops the service starts from sign-in and from the activity's setup, so the first
        // started service the tests read is one they caused.
        shadowOf(app).clearStartedServices();
    }


    /** Taps the row of the preference with the given key, as the user does. */
    private void tap(int keyId) {
        ListAdapter rows = list.getAdapter();
        String key = app.getString(keyId);
        // Clicks every row whose key matches, passing the index as both position and id. If no row
        // matches, nothing is clicked, but the looper is still idled.
        for (int i = 0; i < rows.getCount(); i++)
            if (key.equals(((android.preference.Preference) rows.getItem(i)).getKey()))
                list.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pick(int keyId, int position) {
        tap(keyId);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.number_picker)).setValue(position);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int nextServiceState() {
        // Takes the oldest started service not yet read, and returns its EXTRA_DATA state, or 0
        // when the extra is missing.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AlertManagerService.class.getName(), service.getComponent().getClassName());
        return service.getIntExtra(AlertManagerService.EXTRA_DATA, 0);
    }

    @Test
    public void settingsStoreTheirFlags() {
        // The beep flag reads as on before any tap, so a single tap turns it off.
        assertTrue(prefs.getBoolean("makeBeepsSounds", true));
        tap(R.string.make_beep_sound_key);
        assertFalse(prefs.getBoolean("makeBeepsSounds", true));

        // Overlay permission is granted first so the lock-screen popup preference can switch on
        // and store true.
        ShadowSettings.setCanDrawOverlays(true);
        tap(R.string.show_over_lockscreen_popup);
        assertTrue(prefs.getBoolean("ShowLockscreenPopup", false));
        assertTrue(DataStore.getInstance().isShowOverLockScreenPopup());
        // Turning the popup on starts the alert service with state 5. The sensitivity change below
        // starts it with state 7.
        assertEquals(5, nextServiceState());

        pick(R.string.pref_key_number_of_intervals_until_stop_alerts, 2);
        assertEquals("24", prefs.getString("intervalsToStopAlerts", null));

        pick(R.string.pref_list_key_fall_detection_sensitivity, 2);
        assertEquals(2, prefs.getInt("fallDetectionSensitivity", -1));
        assertEquals(7, nextServiceState());
    }

    @Test
    public void sendLogsOffersTheZippedLogByMail() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(R.string.send_logs_setting);
        Intent[] started = new Intent[1];
        // The one-element array carries the started intent out of the lambda, which may only
        // capture effectively final locals. The condition both reads the queue and stores what it
        // read.
        waitFor(() -> (started[0] = shadowOf(settings).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent mail = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", log.getScheme());
        // The log is shared through the app's file provider, so the mail app gets a content URI
        // rather than a file path.
        assertEquals("com.my_fileprovider", log.getAuthority());

        // Left open: closing a descriptor needs java.io opened to Robolectric on this JDK.
        ZipInputStream zip = new ZipInputStream(app.getContentResolver().openInputStream(log));
        // The archive must hold at least one entry, and the first entry's text must contain the
        // start-up log line.
        assertNotNull(zip.getNextEntry());
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Copies only the current entry, because a ZipInputStream stops at the end of each entry.
        zip.transferTo(text);
        assertTrue(text.toString("UTF-8").contains("start application"));
    }

    @Test
    @Config(shadows = PostedWebView.class)
    public void aboutShowsVersionAndDoNotSellStoresTheChoice() {
        AboutDisclaimerActivity about = Robolectric.buildActivity(AboutDisclaimerActivity.class).setup().get();
        // The label is the disclaimer_version string, a space, then the version.
        assertEquals(app.getString(R.string.disclaimer_version) + " 2.23.01",
                ((TextView) about.findViewById(R.id.version_number_tv)).getText().toString());
        about.findViewById(R.id.do_not_sell_my_data_text_view).performClick();
        // The same intent opens the page twice, once before and once after the choice is made.
        Intent intent = shadowOf(about).getNextStartedActivity();

        DoNotSellMyDataActivity page = Robolectric.buildActivity(DoNotSellMyDataActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.webView);
        PostedWebView shadow = Shadow.extract(web);
        // Passing the body as the message shows the whole posted form if the check fails. Before
        // any choice, the page posts "Sell".
        assertTrue(shadow.data, shadow.data.contains("LocaldoNotSellSetting=Sell&"));
        assertTrue(shadow.data.endsWith("Origin_URL=com.prireria"));

        ((DoNotSellMyDataActivity.JavaScriptInterface) shadow.getJavascriptInterface("opener"))
                .postMessage("DoNotSell", "carrier.example");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean("IS_NEED_TO_SELL_MY_DATA_KEY", false));
        // Closing the web window finishes the hosting activity.
        shadow.getWebChromeClient().onCloseWindow(web);
        assertTrue(page.isFinishing());

        page = Robolectric.buildActivity(DoNotSellMyDataActivity.class, intent).setup().get();
        shadow = Shadow.extract(page.findViewById(R.id.webView));
        // Reopening the page posts "DoNotSell", so the stored choice feeds the next form.
        assertTrue(shadow.data.contains("LocaldoNotSellSetting=DoNotSell&"));
    }
}
