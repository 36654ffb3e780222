/*
 * Builds and sets up every activity the app's package info lists, after a sign-in and contact
 * registration, so each screen starts from a signed-in state with contacts. Before building a
 * screen, the loop adds the intent extras the app's own flow passes to it. Each screen's failure
 * is collected rather than thrown, so one run reports every screen that fails at once.
 */
package com.prireria;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.prireria.entities.ContactModel;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** Issue 4: every activity of the manifest opens as the app opens it. */
public class ScreensTest extends AppTestBase {


    @Test
    public void everyManifestActivityOpens() throws Exception {
        OnboardingTest.signIn(app, true);
        OnboardingTest.registerContacts();
        List<String> failed = new ArrayList<>();
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : activities) {
            Intent intent = new Intent().setClassName(app, info.name);
            // Takes the simple class name. For "com.prireria.ui.GetStartedActivity", the last
            // dot's index plus one starts the substring at "GetStartedActivity". A name with no
            // dot gives -1 + 1 = 0, which keeps the whole name.
            String name = info.name.substring(info.name.lastIndexOf('.') + 1);
            switch (name) {
                case "GetStartedActivity":
                    intent.putExtra("isFromSplash", 11);
                    break;
                case "SelectedContactsActivity":
                    ArrayList<ContactModel> contacts = new ArrayList<>();
                    contacts.add(new ContactModel("Ann", "+15550001", null, 1, "Mobile"));
                    intent.putParcelableArrayListExtra(app.getString(R.string.select_contact_key), contacts);
                    // fall through: the setup flow passes 12 as well
                case "AddEmergencyContactActivity":
                case "ChooseContactsActivity":
                case "EmergencyMessageActivity":
                case "VoiceCallNumberActivity":
                case "BusinessAccountScreenActivity":
                    intent.putExtra("isFromMAin", 12);
                    break;
            }
            try {
                // Catching Throwable records a missing class, a failed asSubclass cast and any
                // error thrown during create, start or resume alike, and the loop goes on to the
                // next screen.
                Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
                        .setup();
            } catch (Throwable e) {
                failed.add(name + ": " + e);
            }
        }
        // Comparing with an empty list makes a failure print every "Name: error" entry together.
        assertEquals(new ArrayList<String>(), failed);
    }
}
